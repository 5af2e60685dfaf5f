/*
 * Factory whose get returns a new anonymous LogSink that maps each level one-to-one onto
 * android.util.Log, v through e.
 */
package com.stone.myapplication.interfaces;

import android.util.Log;

/**
 * Gives the sink AppLogger starts with: Android's log.
 */
public class LoggerProvider {
    public static LogSink get() {
        // A new instance on every call; the sink holds no state, so all instances behave the same.
        return new LogSink() {
            @Override
            public void logVerbose(String tag, String message) {
                Log.v(tag, message);
            }

            @Override
            public void logDebug(String tag, String message) {
                Log.d(tag, message);
            }

            @Override
            public void logInfo(String tag, String message) {
                Log.i(tag, message);
            }

            @Override
            public void logWarn(String tag, String message) {
                Log.w(tag, message);
            }

            @Override
            public void logError(String tag, String message) {
                Log.e(tag, message);
            }

            @Override
            public void logError(String tag, String message, Throwable throwable) {
                // Passing the throwable lets Log print its stack trace after the message.
                Log.e(tag, message, throwable);
            }
        };
    }
}
