/*
 * Holder of the nested InstallCallback, whose single method receives a package name and the
 * install's return code.
 */
package com.stone.myapplication.interfaces;

/**
 * Observes package installs.
 */
public class InstallObserver {
    /** Told when a package install returns. */
    public abstract static class InstallCallback {
        public abstract void onInstalled(String packageName, int returnCode);
    }
}
