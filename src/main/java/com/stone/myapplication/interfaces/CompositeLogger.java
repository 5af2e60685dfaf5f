/*
 * Log sink that sends every call to two other sinks in a fixed order, the first and then the
 * second, with the same tag, message and throwable, so two outputs can stand behind one LogSink.
 */
package com.stone.myapplication.interfaces;

import java.util.Map;

public class CompositeLogger implements LogSink {
    /**
     * Holds an event name with a replaceable map of string extras; its constructor is
     * package-private.
     */
    public static class EventInfo {
        public final String name;
        public Map<String, String> extras;

        EventInfo(String name, Map<String, String> extras) {
            this.name = name;
            this.extras = extras;
        }
    }

    private LogSink first;
    private LogSink second;

    /**
     * Neither sink is checked here, so both must be non-null before any logging call.
     */
    public CompositeLogger(LogSink first, LogSink second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void logVerbose(String tag, String message) {
        // If the first sink throws, the second one is skipped for that call.
        first.logVerbose(tag, message);
        second.logVerbose(tag, message);
    }

    @Override
    public void logDebug(String tag, String message) {
        first.logDebug(tag, message);
        second.logDebug(tag, message);
    }

    @Override
    public void logInfo(String tag, String message) {
        first.logInfo(tag, message);
        second.logInfo(tag, message);
    }

    @Override
    public void logWarn(String tag, String message) {
        first.logWarn(tag, message);
        second.logWarn(tag, message);
    }

    @Override
    public void logError(String tag, String message) {
        first.logError(tag, message);
        second.logError(tag, message);
    }

    @Override
    public void logError(String tag, String message, Throwable throwable) {
        first.logError(tag, message, throwable);
        second.logError(tag, message, throwable);
    }

}
