/*
 * Turns pushed message intents into status bar notifications on the IntentService worker thread:
 * onHandleIntent hands the intent's extras to sendNotification. The extras keys message, sound and
 * notification_id supply the text, an optional sound and the id passed to
 * NotificationManager.notify, so a message that repeats an id replaces the earlier notification
 * instead of adding another.
 */
package com.belvatro.castleanddragon.libremotenotification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.belvatro.castleanddragon.R;
import com.belvatro.castleanddragon.castleanddragonDev;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;

    static final String TAG = "### GcmIntentService";

	/**
	 * Activity that the notification's content intent opens.
	 */
	Class<?> m_nextIntentClass = castleanddragonDev.class;

    public GcmIntentService() {
        // The name labels the worker thread that IntentService creates.
        super("GcmIntentService");
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "call onHandleIntent : " + intent );

        Bundle extras = intent.getExtras();
        sendNotification(extras);
	}

	// Reads the message fields from the extras and posts them as a notification under
	// notification_id; tapping it opens the game.
	private void sendNotification(Bundle extras) {
		Log.v(TAG, "sendNotification" );

		Context context = getApplicationContext();
		Intent mainIntent = new Intent( context, m_nextIntentClass );
		mainIntent.setFlags( Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT );

		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent, and each post updates it in place rather than creating another.
		PendingIntent contentIntent =
			PendingIntent.getActivity(
				context,	// context
				0,			// requestCode
				mainIntent,	// intent
				PendingIntent.FLAG_UPDATE_CURRENT	// flags
			);

		String  message			= extras.getString( "message" );
	    String  sound			= extras.getString( "sound" );
	    String  custom          = extras.getString( "custom" );
	    // Stays 0 when notification_id is missing or not a number, because parseInt throws and the
	    // exception is only logged; all such messages share id 0 and replace one another. For
	    // example, "42" gives 42 and "abc" gives 0.
	    int		notificationid = 0;
	    try {
	    	notificationid = Integer.parseInt( extras.getString( "notification_id" ) );
	    }
	    catch ( Exception ex) {
	    	Log.d( TAG, "Exception : " + ex );
	    }

	    Log.d(TAG, "notification_id = " + notificationid );
	    Log.d(TAG, "body = " + message );
	    Log.d(TAG, "sound = " + sound );
	    Log.d(TAG, "icon = " + R.drawable.icon);
	    Log.d(TAG, "iconLevel = " + -1 );

	    // setAutoCancel(true) removes the notification when the user taps it.
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
	    	.setSmallIcon(R.drawable.icon)
	    	.setContentTitle(context.getString(R.string.app_name))
	    	.setContentText(message)
	    	.setTicker(message)
	    	.setAutoCancel(true)
	    	.setContentIntent(contentIntent);
	    // Only a non-empty sound string is parsed as a Uri; null or "" leaves the builder without
	    // an explicit sound.
	    if (!TextUtils.isEmpty(sound))
	    	builder.setSound(Uri.parse(sound));
	    mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    mNotificationManager.notify(notificationid, builder.build());
	}
}
