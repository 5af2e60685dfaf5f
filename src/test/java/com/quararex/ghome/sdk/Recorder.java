package com.quararex.ghome.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quararex.ghome.sdk.common.IGHomeApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** A GHome callback that keeps what it gets, as "code msg data". */
public class Recorder implements IGHomeApi.Callback {
    public final List<String> results = new ArrayList<String>();

    @Override
    public synchronized void callback(int code, String msg, Map<String, String> data) {
        results.add(code + " " + msg + " " + data);
    }

    public synchronized String last() {
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }
}
