/*
 * Handles the alarm broadcast by building a notification from the JSON parameters and posting it
 * under the same id. Tapping it opens castleanddragonDev with the id and JSON as extras. The keys
 * body, sound, icon and iconLevel are each optional, and any missing or malformed key keeps its
 * default.
 */
package com.belvatro.castleanddragon.liblocalnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.belvatro.castleanddragon.R;
import com.belvatro.castleanddragon.castleanddragonDev;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationReceiver extends BroadcastReceiver {
    static final String TAG = "### LocalNotificationReceiver";

    Class<?> m_nextIntentClass = castleanddragonDev.class;
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "LocalNotificationReceiver.onReceive");
        // Defaults to 0 if the extra is absent.
        int notificationId = intent.getIntExtra("notificationId", 0);
        String paramJsonString = intent.getStringExtra("paramJsonString");

        Intent activityIntent = new Intent(context, m_nextIntentClass);
        activityIntent.putExtra("LocalNotificationReceiver.notificationId", notificationId);
        activityIntent.putExtra("LocalNotificationReceiver.paramJsonString", paramJsonString);
        // Brings an already running game activity to the front instead of stacking a new copy.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // The notification id is the request code, so each notification keeps its own extras; a
        // repost under the same id updates them.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String body = "";
        String sound = "";
        // empty object so missing or broken JSON falls back to the defaults
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject = new JSONObject(paramJsonString);
        } catch (JSONException e) {
        }
        try {
            body = jsonObject.getString("body");
        } catch (JSONException e) {
        }
        try {
            sound = jsonObject.getString("sound");
        } catch (JSONException e) {
        }

        int icon = R.drawable.icon;
        int iconLevel = -1;
        try {
            // Any integer given here is used as a drawable resource id in place of the app icon.
            icon = jsonObject.getInt("icon");
        } catch (JSONException e) {
        }
        try {
            iconLevel = jsonObject.getInt("iconLevel");
        } catch (JSONException e) {
        }


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        if (!"".equals(body))
            builder.setTicker(body);
        if (!"".equals(sound))
            builder.setSound(Uri.parse(sound));

        // A negative icon skips both the small and the large icon.
        if (icon >= 0) {
            if (iconLevel >= 0) {
                // The -1 default means no level is set unless the JSON supplies one that is zero
                // or more.
                builder.setSmallIcon(icon, iconLevel);
            } else {
                builder.setSmallIcon(icon);
            }

            // The large icon is decoded from the same resource as the small one.
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));
        }

        builder.setContentTitle(context.getString(R.string.app_name));
        // Body can be empty here, giving a notification with only the app name as title.
        builder.setContentText(body);

        // Tapping the notification also removes it.
        builder.setAutoCancel(true);
        // all defaults except vibration, and the default sound when a sound is given
        int defaults = Notification.DEFAULT_ALL & ~Notification.DEFAULT_VIBRATE;
        if (!"".equals(sound))
            defaults &= ~Notification.DEFAULT_SOUND;
        builder.setDefaults(defaults);

        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under an id already shown replaces that notification rather than adding a second
        // one.
        notificationManager.notify(notificationId, builder.build());

    }
}
