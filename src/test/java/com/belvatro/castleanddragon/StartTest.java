/*
 * Checks the app's start path under Robolectric: the Application and the SDK logs it leaves, the
 * launcher activity that forwards to castleanddragonDev, and IntentReceiveActivity with and
 * without a URI. It also covers what castleanddragonDev does on create, on lifecycle changes and
 * on a rotation. Native effects are read from NativeCalls after clear(), and SDK effects through
 * Checks.logged. The last tests cover argument parsing in Start.call and the static network and
 * version helpers of castleanddragonDev.
 */
package com.belvatro.castleanddragon;

import static com.belvatro.Checks.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;

import com.belvatro.MzSdk.SdgMzSdkHelper;
import com.belvatro.NativeCalls;
import com.belvatro.castleanddragon.libplatformmisc.GooglePlayServicesUpdateActivity;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import start.Start;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartGoesThroughTheLauncherIntoTheGame() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SdgApplication);
        // These entries come from Application.onCreate, which Robolectric has already run before
        // the test body starts.
        assertTrue(logged("MzPolySdkApplication", "onCreate"));
        assertTrue(logged("MobSDK", "init"));
        // setup() runs the launcher from onCreate through onResume; it must forward to the game
        // and finish itself.
        Activity launcher = Robolectric.buildActivity(GooglePlayServicesUpdateActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(castleanddragonDev.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void intentReceiveWithoutUriStartsTheGame() {
        // An intent with no data goes straight to the game.
        Activity activity = Robolectric.buildActivity(IntentReceiveActivity.class, new Intent()).setup().get();
        assertEquals(castleanddragonDev.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void intentReceiveWithUriBroadcastsAndLaunchesTheSchemeOfTheGame() {
        final List<Intent> received = new ArrayList<Intent>();
        Application app = RuntimeEnvironment.getApplication();
        // The receiver is registered on the application so that the broadcast the activity sends
        // with this action is captured.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("pleaseReplaceMe_AppSchema4.NOTIFICATION"));
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("myscheme:home?x=1"));
        Activity activity = Robolectric.buildActivity(IntentReceiveActivity.class, launch).setup().get();
        // The broadcast is queued on the main looper, and idling delivers it before the count is
        // checked.
        Start.idle();
        assertEquals(1, received.size());
        // The broadcast names the event "urischeme" and passes the URI unchanged as param1.
        assertEquals("urischeme", received.get(0).getStringExtra("name"));
        assertEquals("myscheme:home?x=1", received.get(0).getStringExtra("param1"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent keeps "home?x=1" but swaps the scheme for "AppSchema4.main", which the
        // package manager resolves to castleanddragonDev.
        assertEquals("AppSchema4.main:home?x=1", view.getDataString());
        assertEquals(castleanddragonDev.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gameCreateMakesTheViewRunsTheLaunchHooksAndInitsThePolySdk() throws Exception {
        NativeCalls.clear();
        castleanddragonDev game = Start.launch();
        // The first child of the content frame must be the game's GL surface view.
        View view = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(view instanceof Cocos2dxGLSurfaceView);
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // The mask compares only the three immersive bits, so other visibility bits may also be
        // set.
        assertEquals(immersive, view.getSystemUiVisibility() & immersive);
        List<String> lines = NativeCalls.lines();
        // With no URI and no extras, the launch hook gets two empty arguments, recorded as "(, )".
        assertTrue(lines.toString(), lines.contains("LibAppDelegateInvoke.nativeAppLaunchingWithOptions(, )"));
        // Any non-empty registration id passes, since the id value is not fixed here.
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.matches("PlatformMiscInvoke.nativeSetRemoteNotificationRegistrationID\\(.+\\)")));
        assertTrue(lines.toString(), lines.contains("SdgMzSdkHelper.onInitCallBack()"));
        assertTrue(logged("LogProcessor", "call onActivityStart"));
        assertTrue(logged("LogProcessor", "call onActivityResume"));
        assertTrue(logged("MzUpdateComponentTracker", "onStart castleanddragonDev"));
    }

    @Test
    public void launchHooksHandTheIntentUriAndExtrasToTheGame() throws Exception {
        NativeCalls.clear();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("AppSchema4.main:home?x=1"))
                .putExtra("id", 7).putExtra("json", "{}");
        Robolectric.buildActivity(castleanddragonDev.class, intent).setup();
        // The URI comes first. The extras follow as key=value pairs joined by a tab, so id 7 and
        // json "{}" give "id=7\tjson={}".
        assertTrue(NativeCalls.lines().toString(), NativeCalls.lines()
                .contains("LibAppDelegateInvoke.nativeAppLaunchingWithOptions(AppSchema4.main:home?x=1, id=7\tjson={})"));
    }

    @Test
    public void lifecycleCallbacksReachThePolySdk() {
        Start.launch();
        // Clearing the log drops the entries from the first launch, so only this second activity's
        // lifecycle calls are checked.
        ShadowLog.clear();
        Robolectric.buildActivity(castleanddragonDev.class).setup().pause().stop().restart().destroy();
        // "onActivityDestory" is checked with the spelling the log carries.
        for (String call : new String[] {"onActivityPause", "onActivityStop", "onActivityRestart", "onActivityDestory"}) {
            assertTrue(call, logged("LogProcessor", "call " + call));
        }
    }

    @Test
    public void turningTheDeviceKeepsTheGameAndItsLogin() throws Exception {
        ActivityController<castleanddragonDev> controller = Robolectric.buildActivity(castleanddragonDev.class).setup();
        castleanddragonDev game = controller.get();
        SdgMzSdkHelper.login();
        // Copies the current configuration with the orientation flipped and width and height
        // swapped, as a real rotation gives.
        Configuration turned = new Configuration(game.getResources().getConfiguration());
        turned.orientation = turned.orientation == Configuration.ORIENTATION_PORTRAIT
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        turned.screenWidthDp = game.getResources().getConfiguration().screenHeightDp;
        turned.screenHeightDp = game.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(turned);
        // Getting the same instance back after configurationChange means the activity handled the
        // change itself instead of being recreated.
        assertSame(game, controller.get());
        // A pay after the rotation still reaches the native callback, which here reports failure
        // 4001 with "pay failed".
        SdgMzSdkHelper.pay("orderId=7\ttotalPrice=6");
        assertEquals("SdgMzSdkHelper.onPayedCallBack(false, 4001, pay failed)", NativeCalls.last());
    }

    @Test
    public void callArgumentsSplitOnlyAtCommasOutsideJson() throws Exception {
        Start.launch();
        // The JSON argument contains commas yet must arrive as one argument, with 30 and 11 as the
        // next two.
        Start.call("com.belvatro.castleanddragon.liblocalnotification.LibLocalNotificationInvoke"
                + ".showLocalNotification({\"body\":\"a\",\"sound\":\"b\"}, 30, 11)");
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The saved intent of the next scheduled alarm must carry the JSON and the id exactly as
        // passed.
        Intent fire = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("{\"body\":\"a\",\"sound\":\"b\"}", fire.getStringExtra("paramJsonString"));
        assertEquals(11, fire.getIntExtra("notificationId", 0));
    }

    @Test
    public void ipAddressVersionAndIntToString() throws Exception {
        Start.launch();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // On Wi-Fi, the address comes from the Wi-Fi connection info.
        shadowOf(wifi.getConnectionInfo()).setInetAddress(InetAddress.getByName("192.168.1.20"));
        assertEquals("192.168.1.20", castleanddragonDev.GetIPAddress());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // On mobile, the expected value is the first non-loopback IPv4 address across the host's
        // interfaces, found the same way here. It stays null when the host has none.
        String expected = null;
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (expected == null && !address.isLoopbackAddress() && address instanceof Inet4Address) {
                    expected = address.getHostAddress();
                }
            }
        }
        assertEquals(expected, castleanddragonDev.GetIPAddress());

        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network there is no address.
        assertNull(castleanddragonDev.GetIPAddress());

        assertEquals("1.0", castleanddragonDev.GetVersionCode());
        assertEquals("1.2.3.4", castleanddragonDev.intIP2StringIP(0x04030201));
        assertEquals("255.0.0.128", castleanddragonDev.intIP2StringIP(0x800000FF));
    }
}
