/*
 * Logging interface with one method per level, verbose to error, each taking a tag and a message;
 * error also has an overload that adds a Throwable.
 */
package com.stone.myapplication.interfaces;

/**
 * Where AppLogger and CompositeLogger send each log call.
 */
public interface LogSink {
    void logVerbose(String tag, String message);

    void logDebug(String tag, String message);

    void logInfo(String tag, String message);

    void logWarn(String tag, String message);

    void logError(String tag, String message);

    void logError(String tag, String message, Throwable throwable);
}
