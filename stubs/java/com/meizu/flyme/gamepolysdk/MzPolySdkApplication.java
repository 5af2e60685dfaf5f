/*
 * Stand-in for the poly SDK core's application class (a sign-in and billing aggregator): it logs
 * its creation.
 */
package com.meizu.flyme.gamepolysdk;

import android.app.Application;
import android.util.Log;

public class MzPolySdkApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MzPolySdkApplication", "onCreate");
    }
}
