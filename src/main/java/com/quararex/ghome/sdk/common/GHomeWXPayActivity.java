/*
 * Activity that forwards onCreate and onNewIntent to a listener held in a static field, set
 * through setWXPayListener before the system starts it. Without a listener it only logs. The
 * listener stays set across launches until destroyWXPayListener is called.
 */
package com.quararex.ghome.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nornetia.gameplus.log.LogDebugger;

public class GHomeWXPayActivity extends Activity {
	/**
	 * Static so it can be set before the activity exists; it is shared by all instances.
	 */
	private static GHomeActivityListener listener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogDebugger.println("GHomeWXPayActivity onCreate listener=" + listener);
        if (listener != null) {
            listener.onCreate(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogDebugger.println("GHomeWXPayActivity onNewIntent");
        if (listener != null) {
            listener.onNewIntent(intent, this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogDebugger.println("GHomeWXPayActivity onDestroy");
    }

	/**
	 * The only place the listener is cleared, since onDestroy leaves it set.
	 */
	public static void destroyWXPayListener() {
		if (listener != null) {
			listener = null;
		}
		LogDebugger.println("GHomeWXPayActivity destroyWXPayListener");
	}

	public static void setWXPayListener(GHomeActivityListener wxPayListener) {
		GHomeWXPayActivity.listener = wxPayListener;
		LogDebugger.println("GHomeWXPayActivity setWXPayListener");
	}

}
