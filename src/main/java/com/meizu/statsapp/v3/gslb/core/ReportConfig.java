/*
 * Immutable holder of the event name that LocateStats puts at the front of each report line.
 */
package com.meizu.statsapp.v3.gslb.core;

/**
 * How locate stats are reported: under which event name.
 */
public class ReportConfig {
    final String eventName;

    public ReportConfig(String eventName) {
        this.eventName = eventName;
    }
}
