/*
 * Stand-in for the poly SDK core (a sign-in and billing aggregator): its update component tracker,
 * which logs the activity's start and stop.
 */
package com.meizu.flyme.gamepolysdk.update.component;

import android.app.Activity;
import android.util.Log;

public class MzUpdateComponentTracker {
    public static void onStart(Activity activity) {
        Log.d("MzUpdateComponentTracker", "onStart " + activity.getClass().getSimpleName());
    }

    public static void onStop(Activity activity) {
        Log.d("MzUpdateComponentTracker", "onStop " + activity.getClass().getSimpleName());
    }
}
