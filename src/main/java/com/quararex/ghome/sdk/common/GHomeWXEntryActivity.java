/*
 * Activity that forwards onCreate and onNewIntent to a listener held in a static field. The
 * listener must be set through setWXEntryListener before the system starts the activity; without
 * one, the activity only logs. onDestroy clears the listener, so it must be set again before each
 * later launch.
 */
package com.quararex.ghome.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nornetia.gameplus.log.LogDebugger;

public class GHomeWXEntryActivity extends Activity {
	/**
	 * Static so it can be set before the system creates the activity; it is shared by all
	 * instances.
	 */
	private static GHomeActivityListener listener = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogDebugger.println("GHomeWXEntryActivity onCreate listener=" + listener);
        if (listener != null) {
            listener.onCreate(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogDebugger.println("GHomeWXEntryActivity onNewIntent");
        if (listener != null) {
            listener.onNewIntent(intent, this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogDebugger.println("GHomeWXEntryActivity onDestroy");
        if (listener != null) {
            listener = null;
        }
    }

	/**
	 * Clears the listener without needing an activity instance.
	 */
	public static void destroyWXEntryListener() {
		if (listener != null) {
			listener = null;
		}
		LogDebugger.println("GHomeWXEntryActivity destroyWXEntryListener");
	}

	public static void setWXEntryListener(GHomeActivityListener wxEntryListener) {
		GHomeWXEntryActivity.listener = wxEntryListener;
		LogDebugger.println("GHomeWXEntryActivity setWXEntryListener");
	}
}
