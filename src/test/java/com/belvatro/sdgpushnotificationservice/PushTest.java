/*
 * Robolectric tests that drive the push client and its host service end to end against a local
 * PushServer, checking results by what the service publishes back to that server. Every test
 * starts from startServers: a server and dispatcher shared by the whole class, a freshly launched
 * game on a Wi-Fi device, a deleted app-info file, an emptied published log, a reset static binder
 * on GPushInterface, and a receiver that records monitor broadcasts. Tests then act through
 * GPushInterface, through the bound IGPushService, or through server.push. They read the server's
 * log with published and awaitPublished, which filter it by this package and by message type.
 * stopService tears the host down after each test.
 */
package com.belvatro.sdgpushnotificationservice;

import static com.belvatro.Checks.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.text.format.Time;

import com.belvatro.castleanddragon.R;
import com.belvatro.castleanddragon.castleanddragonDev;
import com.belvatro.castleanddragon.libplatformmisc.GooglePlayServicesUpdateActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import push.PushDispatcher;
import push.PushHost;
import push.PushServer;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static PushServer server;
    private static PushDispatcher dispatcher;
    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = "com.belvatro.castleanddragon";
    /**
     * JUnit builds a new PushTest for every test method, so this list starts empty each time. It
     * is synchronized because broadcasts may be added while the test reads it, and readers copy it
     * before iterating.
     */
    private final List<Intent> monitor = Collections.synchronizedList(new ArrayList<Intent>());
    private castleanddragonDev game;

    @Before
    public void startServers() throws Exception {
        if (server == null) {
            server = PushServer.start();
            dispatcher = new PushDispatcher("localhost:" + server.port());
        }
        // Paired with unpoint in stopService, so every test begins and ends with the dispatcher in
        // the same state.
        dispatcher.point();
        game = Start.launch();
        Start.prepareDevice(ConnectivityManager.TYPE_WIFI);
        Time now = new Time();
        now.setToNow();
        // At exactly midnight the clock is moved 120000 ms (two minutes) ahead, so the current
        // minute no longer sits on both ends of that default window.
        if (now.hour == 0 && now.minute == 0) {
            // The default silence time is 0:00 to 0:00.
            android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 120000);
        }
        // Removing the persisted app list keeps an earlier test's registrations from being picked
        // up by a new service, which is what aNewServiceRecoversItsAppsAndDropsUninstalledOnes
        // relies on.
        appInfos().delete();
        server.published.clear();
        // Reflection sets the private static binder to null, so GPushInterface starts each test
        // unbound; the first test depends on settings being held until binding happens.
        Field binder = GPushInterface.class.getDeclaredField("m_pushServiceBinder");
        binder.setAccessible(true);
        binder.set(null, null);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                monitor.add(intent);
            }
        }, new IntentFilter("android.intent.action.GPushNotificationMonitorReceiver"));
    }

    @After
    public void stopService() {
        // The host is stopped before the dispatcher is unpointed.
        PushHost.stop();
        dispatcher.unpoint();
    }

    /**
     * The file sits in external storage under a directory named after the service package; tests
     * read it as JSON with an app_infos array.
     */
    private static File appInfos() {
        return new File(Environment.getExternalStorageDirectory(),
                "com.belvatro.sdgpushnotificationservice/push_app_infos.json");
    }

    /** The data of what the app published with this type, in order. */
    private List<String> published(int type) throws Exception {
        // Each log line is split into at most three fields on spaces; the second is the package
        // and the third the JSON payload, so spaces inside the JSON survive. For example, a line
        // whose second field is this package and whose third is {"type":5,"data":"hero"} adds
        // "hero" to the result for type 5.
        List<String> data = new ArrayList<String>();
        // The server fills this list from its own side, so reads hold its lock; the recovery test
        // takes the same lock.
        synchronized (server.published) {
            for (String line : server.published) {
                String[] parts = line.split(" ", 3);
                JSONObject payload = new JSONObject(parts[2]);
                if (parts[1].equals(pkg) && payload.getInt("type") == type) {
                    data.add(payload.getString("data"));
                }
            }
        }
        return data;
    }

    private void awaitPublished(int type, String data) throws Exception {
        // Each poll rescans the whole log, so a match from earlier in the test also counts; tests
        // that need a fresh publish clear the log first.
        await(() -> published(type).contains(data));
    }

    /**
     * The four extras the host reads when started; the boot receiver test expects the same keys.
     */
    private Intent registration() {
        return new Intent(PushHost.ACTION).putExtra("packagename", pkg)
                .putExtra("classname", castleanddragonDev.class.getName())
                .putExtra("appid", "castleanddragon").putExtra("appversion", "1.0");
    }

    /**
     * Only the package and app ID are set; contexts compare equal by package (see the last test),
     * so this stands for the registered app.
     */
    private GPushContextInfo context() {
        GPushContextInfo info = new GPushContextInfo();
        info.m_strPackageName = pkg;
        info.m_strAppID = "castleanddragon";
        return info;
    }

    /**
     * Binds straight to the host's service instance through onBind, bypassing GPushInterface;
     * every call builds a new proxy.
     */
    private IGPushService binder() {
        return IGPushService.Stub.asInterface(PushHost.service().onBind(new Intent(PushHost.ACTION)));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Registration counts as done once a type 1 message with appVersion=1.0 is published and the
     * server reports the package connected.
     */
    private void registered() throws Exception {
        PushHost.start(registration());
        awaitPublished(1, "appVersion=1.0");
        await(() -> server.connected(pkg));
    }

    @Test
    public void interfaceKeepsSettingsUntilBoundThenSendsThemStraight() throws Exception {
        // Settings made before init are held, which is why isPushStopped is true until binding.
        // After init, deliver must hand over pending work (count above zero) and idle runs the
        // main looper. Because a type 3 entry must equal "guild_1" exactly, "bad tag!" never
        // reaches the server.
        PushHost.service();
        GPushInterface.setAliasAndTags(game, "hero", new HashSet<String>(Arrays.asList("guild_1", "bad tag!", "")));
        GPushInterface.setPushTime(game, new HashSet<Integer>(Arrays.asList(1, 2)), 8, 22);
        GPushInterface.setLatestNotificationNumber(game, 3);
        assertTrue(GPushInterface.isPushStopped(game));
        GPushInterface.init(game, "castleanddragon");
        assertTrue(PushHost.deliver() > 0);
        Start.idle();
        awaitPublished(1, "appVersion=1.0");
        awaitPublished(5, "hero");
        awaitPublished(3, "guild_1");
        assertFalse(GPushInterface.isPushStopped(game));
        // The held settings were also persisted: start hour 8 and a reserved count of 3.
        JSONObject saved = new JSONObject(new String(java.nio.file.Files.readAllBytes(appInfos().toPath()), "UTF-8"))
                .getJSONArray("app_infos").getJSONObject(0);
        assertEquals(8, saved.getInt("push_time_start_hour"));
        assertEquals(3, saved.getInt("max_reserved_notifications"));

        GPushInterface.stopPush(game);
        assertTrue(GPushInterface.isPushStopped(game));
        GPushInterface.resumePush(game);
        assertFalse(GPushInterface.isPushStopped(game));
        // Once bound, a new alias is published directly, with no further init.
        GPushInterface.setAliasAndTags(game, "knight", null);
        awaitPublished(5, "knight");

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Counting existing notifications first means the check after clearing id 1 is relative:
        // two posted, one cleared, so running + 1 remain.
        int running = notifications().size();
        nm.notify(1, new Notification());
        nm.notify(2, new Notification());
        GPushInterface.clearNotificationById(game, 1);
        assertEquals(running + 1, notifications().size());
        GPushInterface.clearAllNotifications(game);
        assertTrue(notifications().isEmpty());
        assertEquals("a1b2c3d4e5f60718", GPushInterface.getAndroidID(game));
        // getDeviceID must return the IMEI when one exists and otherwise the Android ID.
        assertEquals(GPushInterface.getImei(game).isEmpty() ? "a1b2c3d4e5f60718" : GPushInterface.getImei(game),
                GPushInterface.getDeviceID(game));
    }

    @Test
    public void serviceRegistersSavesBindsUnbindsAndUnregisters() throws Exception {
        registered();
        assertTrue(new String(java.nio.file.Files.readAllBytes(appInfos().toPath()), "UTF-8").contains(pkg));
        // An empty alias and an empty tag list publish types 6 and 4 with empty data. Non-empty
        // ones use types 5 and 3, with tags joined by a comma, so ["a","b"] gives "a,b".
        binder().setAliasAndTags(context(), "", new ArrayList<String>());
        awaitPublished(6, "");
        awaitPublished(4, "");
        binder().setAliasAndTags(context(), "hero", Arrays.asList("a", "b"));
        awaitPublished(3, "a,b");
        // Unregistering publishes type 2, yet isPushStopped still reports false for the context
        // afterwards.
        binder().unregisterApp(pkg);
        awaitPublished(2, "");
        assertFalse(binder().isPushStopped(context()));
        // Clearing the log proves the second registration publishes again rather than matching the
        // first one.
        server.published.clear();
        PushHost.start(registration());
        awaitPublished(1, "appVersion=1.0");
    }

    @Test
    public void settingsMadeWhileTheServiceIsLostReachTheNextOne() throws Exception {
        // The second service call creates a new host after the first was stopped.
        PushHost.service();
        PushHost.stop();
        PushHost.service();
        GPushInterface.init(game, "castleanddragon");
        PushHost.deliver();
        Start.idle();
        awaitPublished(1, "appVersion=1.0");
        // Reflection fetches the connection GPushInterface registered, so the test can fire
        // disconnect and reconnect by hand.
        Field field = GPushInterface.class.getDeclaredField("m_pushServiceConnection");
        field.setAccessible(true);
        ServiceConnection connection = (ServiceConnection) field.get(null);
        ComponentName name = new ComponentName(app, GPushService.class);
        connection.onServiceDisconnected(name);
        // With no service running, the alias "mage" is held and must be published by the next
        // service once it connects.
        PushHost.stop();
        GPushInterface.setAliasAndTags(game, "mage", null);
        connection.onServiceConnected(name, PushHost.service().onBind(new Intent(PushHost.ACTION)));
        awaitPublished(5, "mage");
    }

    @Test
    public void aNewServiceRecoversItsAppsAndDropsUninstalledOnes() throws Exception {
        // Two saved apps: the game with alias "hero", and com.example.gone, a package that is not
        // installed. A new service must re-register the first and drop the second.
        String infos = "{\"app_infos\":[{\"app_id\":\"castleanddragon\",\"package_name\":\"" + pkg + "\",\"class_name\":\""
                + GooglePlayServicesUpdateActivity.class.getName() + "\",\"version_no\":\"1.0\",\"alias\":\"hero\"},"
                + "{\"app_id\":\"gone\",\"package_name\":\"com.example.gone\",\"class_name\":\"x.Main\",\"version_no\":\"2.0\"}]}";
        appInfos().getParentFile().mkdirs();
        java.nio.file.Files.write(appInfos().toPath(), infos.getBytes("UTF-8"));
        PushHost.service();
        awaitPublished(1, "appVersion=1.0");
        awaitPublished(5, "hero");
        await(() -> {
            synchronized (server.published) {
                for (String line : server.published) {
                    // Matched by raw substring because published only keeps this test's package;
                    // the type 2 line marks the gone app as unregistered.
                    if (line.contains(" com.example.gone ") && line.contains("\"type\":2")) {
                        return true;
                    }
                }
            }
            return false;
        });
        // The rewritten file must keep the game and no longer list the gone package.
        String saved = new String(java.nio.file.Files.readAllBytes(appInfos().toPath()), "UTF-8");
        assertTrue(saved.contains(pkg));
        assertFalse(saved.contains("com.example.gone"));
    }

    /**
     * Returns the first notification whose title matches, or null; tests use null to assert that a
     * message was suppressed.
     */
    private Notification titled(String title) {
        for (Notification n : notifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    /** Pushes a notification message titled as given; returns its notification, or null when none shows. */
    private Notification pushNotification(int msgId, String title, String more) throws Exception {
        // Type 0 is a notification message, and more is spliced inside the msg object, so it must
        // start with a comma. Type 100 with the msgId as data confirms receipt; the 200 ms sleep
        // and idle then let the notification post before it is looked up.
        server.push(pkg, "{\"type\":0,\"msgId\":" + msgId + ",\"msg\":{\"title\":\"" + title + "\"" + more + "}}");
        await(() -> published(100).contains(String.valueOf(msgId)));
        Thread.sleep(200);
        Start.idle();
        return titled(title);
    }

    @Test
    public void aPushedNotificationIsConfirmedShownAndMonitored() throws Exception {
        registered();
        // notifBasicStyle 7 yields sound and vibrate defaults plus auto-cancel, while style 0
        // later yields none of these.
        Notification n = pushNotification(11, "Dragons", ",\"description\":\"Come back\",\"notifBasicStyle\":7");
        assertNotNull(n);
        assertEquals("Dragons", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE,
                n.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(R.drawable.icon, n.icon);
        // The first monitor broadcast reports notification_received for message 11 and is
        // addressed only to this package.
        await(() -> !monitor.isEmpty());
        assertEquals("notification_received", monitor.get(0).getStringExtra("type"));
        assertEquals(pkg, monitor.get(0).getPackage());
        // Every GPushNotificationReceiver broadcast sent so far must also be limited to this
        // package.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.GPushNotificationReceiver".equals(sent.getAction())) {
                assertEquals(pkg, sent.getPackage());
            }
        }
        assertEquals(11, monitor.get(0).getIntExtra("msg_id", -1));

        // Reusing msgId 11 with a new title must show nothing. There is no publish to wait on, so
        // a fixed 1500 ms sleep is used instead.
        server.push(pkg, "{\"type\":0,\"msgId\":11,\"msg\":{\"title\":\"Again\"}}");
        Thread.sleep(1500);
        Start.idle();
        assertNull(titled("Again"));

        Notification plain = pushNotification(12, "Quiet", ",\"notifBasicStyle\":0");
        assertEquals(0, plain.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        assertEquals(0, plain.flags & Notification.FLAG_AUTO_CANCEL);
    }

    @Test
    public void customBuildersSilenceTimePushTimeAndTheReservedCount() throws Exception {
        registered();
        GPushCustomNotificationBuilder builder = new GPushCustomNotificationBuilder();
        builder.setCustomLayout(R.layout.gpush_notification, R.id.gpush_icon, R.id.gpush_title, R.id.gpush_text);
        builder.setNotificationSound(R.raw.gpush_sound);
        builder.setLargeIcon(R.drawable.icon);
        binder().setCustomNotificationBuilder(context(), 3, builder);
        pushNotification(31, "Custom", ",\"notifBuilderId\":3");
        Notification custom = null;
        // Keeps the last notification with a custom content view, which is the one this builder
        // produced.
        for (Notification n : notifications()) {
            custom = n.contentView != null ? n : custom;
        }
        assertEquals(R.layout.gpush_notification, custom.contentView.getLayoutId());
        assertEquals("android.resource://" + pkg + "/" + R.raw.gpush_sound, String.valueOf(custom.sound));

        // Silence from 0:00 to 23:59 covers the whole day. Inside it, style 7 gives no defaults
        // and builder 3 is not applied. The window is reset to 0:00 to 0:00 afterwards.
        binder().setSilenceTime(context(), 0, 0, 23, 59);
        Notification silent = pushNotification(32, "Silent", ",\"notifBasicStyle\":7,\"notifBuilderId\":3");
        assertEquals(0, silent.defaults);
        assertNull(silent.contentView);
        binder().setSilenceTime(context(), 0, 0, 0, 0);

        // With a reserved count of 1, posting Second removes First.
        binder().setLatestNotificationNumber(context(), 1);
        binder().clearAllNotifications(context());
        pushNotification(33, "First", "");
        pushNotification(34, "Second", "");
        assertNull(titled("First"));
        assertNotNull(titled("Second"));

        // Hours 24 to 24 match no hour of the day, so with no day set the notification must not
        // show.
        binder().setPushTime(context(), null, 24, 24);
        assertNull(pushNotification(35, "Night", ""));
    }

    @Test
    public void customMessagesReachTheAppsReceiverUnlessPushIsStopped() throws Exception {
        // The package manager gets a receiver declaring the custom-message action in this package,
        // and a dynamic receiver captures what is actually sent.
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = pkg;
        receiver.name = "com.belvatro.castleanddragon.CustomMessageReceiver";
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(new ComponentName(pkg, receiver.name),
                new IntentFilter("sdg.gpush.android.intent.CUSTOM_MSG_RECEIVED"));
        final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("sdg.gpush.android.intent.CUSTOM_MSG_RECEIVED"));
        registered();
        server.push(pkg, "{\"type\":1,\"msgId\":21,\"msg\":\"level up\"}");
        await(() -> !received.isEmpty());
        // A type 1 custom message arrives with its text, its msgId, the package name as an extra
        // and the package as the intent target.
        assertEquals("level up", received.get(0).getStringExtra("custom_msg_extra"));
        assertEquals(21, received.get(0).getIntExtra("custom_msg_id", 0));
        assertEquals(pkg, received.get(0).getStringExtra("package_name"));
        assertEquals(pkg, received.get(0).getPackage());

        // After stopPush the message is still acknowledged as type 100 "22" but never broadcast,
        // so only one intent is received.
        binder().stopPush(context());
        server.push(pkg, "{\"type\":1,\"msgId\":22,\"msg\":\"hidden\"}");
        awaitPublished(100, "22");
        Start.idle();
        assertEquals(1, received.size());
    }

    @Test
    public void clickStartsTheRealIntentAndCancelIsReported() throws Exception {
        registered();
        Notification n = pushNotification(41, "Open", ",\"openType\":0");
        // Clearing first makes getNextStartedActivity return the activity started by the click.
        shadowOf(app).clearNextStartedActivities();
        // Replaying the saved content intent into the host stands in for a tap. With openType 0 it
        // publishes type 101 with the msgId, starts the game's class with the title extra, and
        // sends a click monitor broadcast.
        PushHost.start(shadowOf(n.contentIntent).getSavedIntent());
        awaitPublished(101, "41");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(castleanddragonDev.class.getName(), started.getComponent().getClassName());
        assertEquals("Open", started.getStringExtra("notification_content_title"));
        await(() -> {
            for (Intent intent : new ArrayList<Intent>(monitor)) {
                if ("click".equals(intent.getStringExtra("type"))) {
                    return true;
                }
            }
            return false;
        });

        // openType 2 starts a view intent carrying pkgContent as its data, which resolves to
        // IntentReceiveActivity.
        Notification uri = pushNotification(42, "Home", ",\"openType\":2,\"pkgContent\":\"castleanddragon:home\"");
        PushHost.start(shadowOf(uri.contentIntent).getSavedIntent());
        awaitPublished(101, "42");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals("castleanddragon:home", view.getDataString());
        assertEquals("com.belvatro.castleanddragon.IntentReceiveActivity",
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        // Replaying the delete intent publishes type 102 with the msgId, the cancel report.
        PushHost.start(shadowOf(uri.deleteIntent).getSavedIntent());
        awaitPublished(102, "42");

        // Calls the receiver directly for ids 5 and 6; each posts a notification whose delete
        // intent carries its msg_id and type "cancel", so N5 carries 55.
        for (int id = 5; id <= 6; id++) {
            new GPushNotificationReceiver().onReceive(app, new Intent().putExtra("package_name", pkg)
                    .putExtra("notification_id", id).putExtra("msg_id", 50 + id).putExtra("notification_title", "N" + id));
        }
        assertEquals(55, shadowOf(titled("N5").deleteIntent).getSavedIntent().getIntExtra("msg_id", -1));
        assertEquals("cancel", shadowOf(titled("N5").deleteIntent).getSavedIntent().getStringExtra("type"));
    }

    @Test
    public void bootTimeTickAndExtendStartTheService() {
        // Boot starts the host with registration extras for this package, naming
        // GooglePlayServicesUpdateActivity as the class.
        new GPushBootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent boot = shadowOf(app).getNextStartedService();
        assertEquals(PushHost.ACTION, boot.getAction());
        assertEquals(pkg, boot.getStringExtra("packagename"));
        assertEquals(GooglePlayServicesUpdateActivity.class.getName(), boot.getStringExtra("classname"));
        assertEquals("castleanddragon", boot.getStringExtra("appid"));
        assertEquals("1.0", boot.getStringExtra("appversion"));

        // A time tick and startGPushService each start the host while no push service is running;
        // the latter also sets the intent's package.
        new GPushTimeTickReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_TICK));
        assertEquals(PushHost.ACTION, shadowOf(app).getNextStartedService().getAction());
        GPushInterfaceExtend.startGPushService(app);
        Intent extend = shadowOf(app).getNextStartedService();
        assertEquals(PushHost.ACTION, extend.getAction());
        assertEquals(pkg, extend.getPackage());

        // Once a GPushService in this package is listed as running, neither path starts another.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(pkg, GPushService.class.getName());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
        new GPushTimeTickReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_TICK));
        GPushInterfaceExtend.startGPushService(app);
        assertNull(shadowOf(app).getNextStartedService());

        // After another package with its own signature is installed and the running service is
        // moved to it, the lookup still answers with this package.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.signatures = new Signature[] {new Signature("0badc0de")};
        shadowOf(app.getPackageManager()).installPackage(other);
        running.service = new ComponentName(other.packageName, GPushService.class.getName());
        assertEquals(pkg, GPushInterface.getPushServicePackageName(app));
    }

    /**
     * weekDay is overwritten after set, so a test can pick the weekday independently of the
     * calendar day.
     */
    private static Time at(int weekDay, int hour, int minute) {
        Time time = new Time();
        time.set(0, minute, hour, 1, 0, 2026);
        time.weekDay = weekDay;
        return time;
    }

    @Test
    public void pushTimeSilenceTimeAndReservedIdRules() {
        GPushContextPushInfoMgr mgr = new GPushContextPushInfoMgr();
        mgr.init(app);
        GPushContextInfo info = context();
        info.m_strClassName = "x.Main";
        info.m_strAppVersion = "1.0";
        mgr.addContext(info);
        // Days {1,5} with hours 9 to 18: the end hour counts to its last minute (18:59 is in,
        // 19:00 is out), and weekday 2 is out. An empty day set allows every day.
        mgr.setPushTime(info, new HashSet<Integer>(Arrays.asList(1, 5)), 9, 18);
        assertTrue(mgr.isInPushTime(info, at(1, 9, 0)));
        assertTrue(mgr.isInPushTime(info, at(5, 18, 59)));
        assertFalse(mgr.isInPushTime(info, at(5, 19, 0)));
        assertFalse(mgr.isInPushTime(info, at(2, 12, 0)));
        mgr.setPushTime(info, new HashSet<Integer>(), 9, 18);
        assertTrue(mgr.isInPushTime(info, at(2, 12, 0)));

        // Silence from 22:10 to 23:50: 22:30, 23:30 and 23:05 are silent, while 22:05 and 21:30
        // are not.
        mgr.setSilenceTime(info, 22, 10, 23, 50);
        assertTrue(mgr.isPushInSilenceTime(info, at(0, 22, 30)));
        assertTrue(mgr.isPushInSilenceTime(info, at(0, 23, 30)));
        assertFalse(mgr.isPushInSilenceTime(info, at(0, 22, 5)));
        assertTrue(mgr.isPushInSilenceTime(info, at(0, 23, 5)));
        assertFalse(mgr.isPushInSilenceTime(info, at(0, 21, 30)));

        // With a limit of 3, the first three ids return -1 because nothing is evicted. The fourth
        // evicts and returns the oldest (4), leaving [7, 9, 12]. An unknown package returns -1.
        mgr.setLatestNotificationNumber(info, 3);
        assertEquals(-1, mgr.addNotificationID(pkg, 4));
        assertEquals(-1, mgr.addNotificationID(pkg, 7));
        assertEquals(-1, mgr.addNotificationID(pkg, 9));
        assertEquals(4, mgr.addNotificationID(pkg, 12));
        assertEquals(Arrays.asList(7, 9, 12), mgr.getContextPushInfo(pkg).m_listNotificationIDs);
        assertEquals(-1, mgr.addNotificationID("com.example.unknown", 1));

        // A fresh manager reads back what mgr saved: one app, its ids, silence start hour 22, and
        // push days null after being set to an empty set.
        GPushContextPushInfoMgr reread = new GPushContextPushInfoMgr();
        List<GPushContextPushInfo> back = reread.readAppInfos(app);
        assertEquals(1, back.size());
        assertEquals(Arrays.asList(7, 9, 12), back.get(0).m_listNotificationIDs);
        assertEquals(22, back.get(0).m_nSilenceTimeStartHour);
        assertNull(back.get(0).m_setPushDays);
    }

    @Test
    public void tagsAreFilteredAndContextsAreEqualByPackage() {
        // In these cases letters (including non-ASCII ones), digits, underscore and the empty tag
        // are kept, while spaces and hyphens are dropped; null input gives null.
        Set<String> valid = GPushInterface.filterValidTags(new HashSet<String>(
                Arrays.asList("guild_1", "龙骑士", "bad tag", "x-y", "")));
        assertEquals(new HashSet<String>(Arrays.asList("guild_1", "龙骑士", "")), valid);
        assertNull(GPushInterface.filterValidTags(null));

        // Equality ignores the app ID and the case of the package name, but not a different
        // package.
        GPushContextInfo a = context();
        GPushContextInfo b = new GPushContextInfo();
        b.m_strPackageName = pkg.toUpperCase();
        b.m_strAppID = "other";
        assertTrue(a.equals(b));
        b.m_strPackageName = "com.example.other";
        assertFalse(a.equals(b));
    }
}
