/*
 * Install callback that stores the returned code in a shared result constant and then wakes one
 * thread waiting on the given lock, logging the code first when it differs from the expected one.
 */
package com.stone.myapplication.interfaces;

final class InstallWaiter extends InstallObserver.InstallCallback {
    final int expectedCode;
    final InstallException.InstallResult result;
    final Object lock;

    InstallWaiter(int expectedCode, InstallException.InstallResult result, Object lock) {
        this.expectedCode = expectedCode;
        this.result = result;
        this.lock = lock;
    }

    @Override
    public void onInstalled(String packageName, int returnCode) {
        if (returnCode != expectedCode) {
            DebugLog.info("install return code : " + returnCode);
        }
        result.setCode(returnCode);
        synchronized (lock) {
            lock.notify();
        }
    }
}
