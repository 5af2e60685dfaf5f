/*
 * Collects one locate request's outcome through setters and writes it as a single AppLogger info
 * line when report is called. Fields that were never set print their defaults: a null domain, code
 * 0, duration 0 and an empty error.
 */
package com.meizu.statsapp.v3.gslb.core;

import android.app.Application;

import com.stone.myapplication.interfaces.AppLogger;

/**
 * The stats of one locate request: its domain, HTTP status, error and duration, reported through
 * AppLogger under the report config's event name.
 */
class LocateStats {
    private final ReportConfig config;
    private String domain;
    private int statusCode;
    private String error = "";
    private long duration;

    LocateStats(Application application, ReportConfig config) {
        this.config = config;
    }

    void setDomain(String domain) {
        this.domain = domain;
    }

    void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    void setError(String error) {
        this.error = error;
    }

    void setDuration(long duration) {
        this.duration = duration;
    }

    void report() {
        // Everything goes on one line, e.g. "evt: domain=a.com code=200 duration=35 error=" for a
        // request with no error.
        AppLogger.info(config.eventName + ": domain=" + domain + " code=" + statusCode + " duration=" + duration
                + " error=" + error);
    }
}
