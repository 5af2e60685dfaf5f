/*
 * Exercises local notifications, remote notifications and WXEntryActivity under Robolectric. A
 * local notification goes from LibLocalNotificationInvoke to an AlarmManager alarm; sending that
 * alarm's PendingIntent reaches LocalNotificationReceiver, which posts the notification. A remote
 * message goes from a RECEIVE broadcast to GcmIntentService. Checks read the shadow alarm and
 * notification managers and the started intents, and for registration ids they read the native
 * call lines and the "RemoteNotificationInvoke" preferences. Start.idle() follows each send so
 * that main-looper work has run before anything is looked up.
 */
package com.belvatro.castleanddragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.belvatro.NativeCalls;
import com.belvatro.castleanddragon.libremotenotification.GcmIntentService;
import com.belvatro.castleanddragon.libremotenotification.RemoteNotificationInvoke;
import com.belvatro.castleanddragon.liblocalnotification.LibLocalNotificationInvoke;
import com.belvatro.castleanddragon.liblocalnotification.LocalNotificationReceiver;
import com.belvatro.castleanddragon.wxapi.WXEntryActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import start.Start;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Sends the alarm's PendingIntent as the system would at trigger time, then idles so the
     * receiver runs. It returns whatever notification the shadow manager holds under that id,
     * which is null when none was posted.
     */
    private Notification fire(ShadowAlarmManager.ScheduledAlarm alarm, int id) throws Exception {
        alarm.operation.send();
        Start.idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void localNotificationIsScheduledReplacedFiredTappedAndCancelled() throws Exception {
        Start.launch();
        long before = System.currentTimeMillis();
        // Both calls use id 5, so the second replaces the first: only one alarm stays, and it
        // fires with the second body.
        LibLocalNotificationInvoke.showLocalNotification("{\"body\":\"old\"}", 60, 5);
        LibLocalNotificationInvoke.showLocalNotification("{\"body\":\"Dragons wait\",\"sound\":\"file:///s.ogg\"}", 60, 5);
        assertEquals(1, alarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The 60 passed in is seconds. The trigger must fall 60000 ms after some moment between
        // before and the end of the calls.
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);

        Notification n = fire(alarm, 5);
        assertEquals("Castle and Dragon", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dragons wait", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Dragons wait", n.tickerText.toString());
        assertEquals("file:///s.ogg", n.sound.toString());
        assertEquals(R.drawable.icon, n.icon);
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The defaults keep every default bit except vibration and the default sound, so the sound
        // URI from the JSON is the one set.
        assertEquals(Notification.DEFAULT_ALL & ~Notification.DEFAULT_VIBRATE & ~Notification.DEFAULT_SOUND, n.defaults);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(castleanddragonDev.class.getName(), tap.getComponent().getClassName());
        // The tap intent carries the id and the JSON under keys prefixed with
        // "LocalNotificationReceiver.", unlike the plain keys of the alarm intent. Its flags are
        // exactly REORDER_TO_FRONT.
        assertEquals(5, tap.getIntExtra("LocalNotificationReceiver.notificationId", 0));
        assertTrue(tap.getStringExtra("LocalNotificationReceiver.paramJsonString").contains("Dragons wait"));
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, tap.getFlags());

        // Cancelling id 5 must remove the alarm set above; the method name is used as the library
        // spells it.
        LibLocalNotificationInvoke.cancxelLocalNotification(5);
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void brokenOrPartialJsonFallsBackAndAGivenIconIsUsed() throws Exception {
        // The receiver is called directly, with no alarm, using the plain extra keys that the
        // alarm intent carries.
        LocalNotificationReceiver receiver = new LocalNotificationReceiver();
        receiver.onReceive(app, new Intent().putExtra("notificationId", 2).putExtra("paramJsonString", "{broken"));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        // Unparsable JSON still posts a notification, with empty text, no ticker, no sound and the
        // app icon.
        assertEquals("", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(n.tickerText);
        assertNull(n.sound);
        assertEquals(R.drawable.icon, n.icon);

        // An icon resource id and an iconLevel given in the JSON override the defaults.
        receiver.onReceive(app, new Intent().putExtra("notificationId", 3)
                .putExtra("paramJsonString", "{\"icon\":" + android.R.drawable.star_on + ",\"iconLevel\":2}"));
        n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        assertEquals(android.R.drawable.star_on, n.icon);
        assertEquals(2, n.iconLevel);
    }

    @Test
    public void remoteRegistrationIdIsObtainedStoredPerVersionAndHandedToTheGame() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("RemoteNotificationInvoke", Context.MODE_PRIVATE);
        NativeCalls.clear();
        castleanddragonDev game = Start.launch();
        String id = prefs.getString("registration_id", "");
        assertFalse(id.isEmpty());
        // A first launch obtains an id, stores it with appVersion 1 and hands the same id to the
        // native side.
        assertEquals(1, prefs.getInt("appVersion", 0));
        assertTrue(NativeCalls.lines().contains("PlatformMiscInvoke.nativeSetRemoteNotificationRegistrationID(" + id + ")"));

        // A stored id whose appVersion matches 1 is reused without fetching again, so the native
        // side receives "stored-id".
        prefs.edit().putString("registration_id", "stored-id").putInt("appVersion", 1).commit();
        RemoteNotificationInvoke.getInstance().appLaunching(game);
        assertEquals("PlatformMiscInvoke.nativeSetRemoteNotificationRegistrationID(stored-id)", NativeCalls.last());

        // A version mismatch discards the stored id, and the newly fetched one equals the id
        // obtained at launch.
        prefs.edit().putString("registration_id", "old-id").putInt("appVersion", 0).commit();
        RemoteNotificationInvoke.getInstance().appLaunching(game);
        assertEquals("PlatformMiscInvoke.nativeSetRemoteNotificationRegistrationID(" + id + ")", NativeCalls.last());

        NativeCalls.clear();
        prefs.edit().clear().commit();
        // With the preferences cleared and no active network, no id can be obtained. The native
        // side is called exactly once with an empty id, and the empty string is stored.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RemoteNotificationInvoke.getInstance().appLaunching(game);
        assertEquals("[PlatformMiscInvoke.nativeSetRemoteNotificationRegistrationID()]", NativeCalls.lines().toString());
        assertEquals("", prefs.getString("registration_id", null));
    }

    /**
     * Delivers a message broadcast addressed to the app's package and checks that it started
     * GcmIntentService. The shadow only records a service start, so the service is built and
     * handleIntent is run by hand. Returns the notification posted under the numeric
     * notification_id, or under 0 when the id is not all digits.
     */
    private Notification gcm(String id, String message) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", message).putExtra("sound", "file:///ding.ogg").putExtra("notification_id", id));
        Start.idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id.matches("\\d+") ? Integer.parseInt(id) : 0);
    }

    @Test
    public void gcmMessagesPostNotificationsThatOpenTheGame() throws Exception {
        Notification first = gcm("21", "hello");
        Notification second = gcm("22", "again");
        assertEquals("hello", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("again", second.tickerText.toString());
        assertEquals("Castle and Dragon", second.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("file:///ding.ogg", second.sound.toString());
        assertTrue((second.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Sending the first notification's content intent must start the game activity.
        first.contentIntent.send();
        assertEquals(castleanddragonDev.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A non-numeric id such as "x" still posts, under id 0.
        assertEquals("odd", gcm("x", "odd").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void weChatEntryRelaunchesOnGetAndToastsAppExtendInfoOnShow() {
        // wx_request "get" makes the entry start GooglePlayServicesUpdateActivity and finish at
        // once.
        WXEntryActivity get = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent().putExtra("wx_request", "get")).setup().get();
        Intent relaunch = shadowOf(get).getNextStartedActivity();
        assertEquals("com.belvatro.castleanddragon.libplatformmisc.GooglePlayServicesUpdateActivity",
                relaunch.getComponent().getClassName());
        assertTrue(get.isFinishing());

        // wx_request "show" toasts the wx_ext_info text as it is.
        Robolectric.buildActivity(WXEntryActivity.class,
                new Intent().putExtra("wx_request", "show").putExtra("wx_ext_info", "room=12")).setup();
        assertEquals("room=12", ShadowToast.getTextOfLatestToast());

        // The toast record is reset first so the earlier toast is not counted. Without
        // wx_ext_info, "show" neither toasts nor starts an activity.
        ShadowToast.reset();
        WXEntryActivity other = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent().putExtra("wx_request", "show")).setup().get();
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(other).getNextStartedActivity());
    }
}
