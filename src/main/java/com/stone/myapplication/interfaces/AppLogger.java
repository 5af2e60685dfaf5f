/*
 * Static logging front end that forwards each message, under one fixed tag, to a swappable LogSink
 * taken from LoggerProvider.get() when the class loads. Every level method returns without doing
 * anything while logging is off or no sink is set.
 */
package com.stone.myapplication.interfaces;

public class AppLogger {
    public enum Status {
        SUCCESS,
        SUCCESS_WEAK,
        ERROR,
        ERROR_WEAK
    }

    private static String TAG = "Logger";
    private static LogSink logger;
    private static boolean enabled = true;

    static {logger = LoggerProvider.get();}

    /**
     * Replaces the sink for all later calls; passing null silences every level method, since each
     * checks for null before forwarding.
     */
    public static void setLogger(LogSink logger) {
        AppLogger.logger = logger;
    }

    public static void verbose(String message) {
        if (!enabled || logger == null) return;
        logger.logVerbose(TAG, message);
    }

    public static void debug(String message) {
        if (!enabled || logger == null) return;
        logger.logDebug(TAG, message);
    }

    public static void info(String message) {
        if (!enabled || logger == null) return;
        logger.logInfo(TAG, message);
    }

    public static void warn(String message) {
        if (!enabled || logger == null) return;
        logger.logWarn(TAG, message);
    }

    public static void error(String message) {
        if (!enabled || logger == null) return;
        logger.logError(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        if (!enabled || logger == null) return;
        logger.logError(TAG, message, throwable);
    }
}
