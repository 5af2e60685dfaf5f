/*
 * Static wrapper that writes an info-level message to Android's log under a fixed tag.
 */
package com.stone.myapplication.interfaces;

import android.util.Log;

/**
 * Debug log under the tag DebugLog.
 */
public class DebugLog {
    public static void info(String message) {
        Log.i("DebugLog", message);
    }
}
