/*
 * Callback pair through which an activity hands its onCreate and onNewIntent events, together with
 * itself, to a listener.
 */
package com.quararex.ghome.sdk.common;

import android.app.Activity;
import android.content.Intent;

/**
 * Receives an activity's creation and new intents, as GHomeWXPayActivity and GHomeWXEntryActivity
 * forward them.
 */
public interface GHomeActivityListener {
	void onCreate(Activity activity);

	void onNewIntent(Intent intent, Activity activity);
}
