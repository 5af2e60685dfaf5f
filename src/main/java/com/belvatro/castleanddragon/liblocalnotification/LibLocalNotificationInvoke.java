/*
 * Schedules and cancels local notifications with AlarmManager alarms that broadcast to
 * LocalNotificationReceiver. Both methods build the PendingIntent from the Cocos2dx context with
 * the notification id as request code and the same target class. Cancel therefore matches a
 * scheduled alarm by id alone; the differing extras play no part in the match.
 */
package com.belvatro.castleanddragon.liblocalnotification;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxActivity;

@SuppressLint("Assert")
public class LibLocalNotificationInvoke {

    static final String TAG = "### LibLocalNotificationInvoke";


    // delay in seconds
    public static void showLocalNotification(String paramJsonString, int delayInSeconds, int notificationId)
    {
        Log.v(TAG, "showLocalNotification " + paramJsonString + ", " + delayInSeconds + ", " + notificationId);

        Context context = Cocos2dxActivity.getContext();
        Intent notificationIntent = new Intent(context.getApplicationContext(), LocalNotificationReceiver.class);
        notificationIntent.putExtra("notificationId", notificationId);
        notificationIntent.putExtra("paramJsonString", paramJsonString);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the same id. Setting
        // the alarm again with it replaces the earlier alarm, so rescheduling an id keeps only the
        // latest one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // A delay of 60 fires one minute from now; zero or a negative delay gives a past time,
        // which fires at once.
        calendar.add(Calendar.SECOND, delayInSeconds);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at the wall-clock time. From KitKat on, set() may deliver
        // the alarm late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);


    }

    public static void cancxelLocalNotification( int notificationId )
    {
        Log.v(TAG, "cancelLocalNotification notificationId = " + notificationId);

        Context context = Cocos2dxActivity.getContext();
        Intent notificationIntent = new Intent(context.getApplicationContext(), LocalNotificationReceiver.class);
        notificationIntent.putExtra("notificationId", notificationId);
        // Rebuilt only to match the scheduled intent; the missing paramJsonString extra does not
        // affect the match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

}
