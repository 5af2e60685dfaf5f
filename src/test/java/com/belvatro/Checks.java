/*
 * Robolectric test helpers. await repeatedly drains the main looper and polls a condition, so work
 * posted from background threads can finish. logged scans ShadowLog entries for a tag.
 */
package com.belvatro;

import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

/** Checks that tests share: waiting on work of other threads, and what was logged. */
public class Checks {
    /** Runs the main looper until the condition holds, for at most twenty seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first runs callbacks the worker threads have already posted to the main
            // looper, so the condition sees their effects.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that holds on the last
            // pass still succeeds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // A short pause between passes gives worker threads time to post more work.
            Thread.sleep(20);
        }
    }

    /** Whether a message under the tag contains the text. */
    public static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A substring match: logged("T", "ok") is true for a message "token ok".
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
