/*
 * Static wrapper that writes a debug-level message to Android's log under a tag the caller passes.
 */
package com.stone.myapplication.interfaces;

import android.util.Log;

/**
 * Debug log under the caller's tag.
 */
public class DebugLog2 {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
