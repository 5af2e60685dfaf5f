/*
 * Collects each GHome callback as a "code msg data" string in arrival order, with callback and
 * last synchronized on this recorder.
 */
package com.quararex.ghome.sdk;

import com.quararex.ghome.sdk.common.IGHomeApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A GHome callback that keeps what it gets, as "code msg data". */
public class Recorder implements IGHomeApi.Callback {
    public final List<String> results = new ArrayList<String>();

    @Override
    public synchronized void callback(int code, String msg, Map<String, String> data) {
        results.add(code + " " + msg + " " + data);
    }

    public synchronized String last() {
        // Null until the first callback has come.
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }

}
