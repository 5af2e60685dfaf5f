/*
 * Exercises the GHome SDK screens end to end under Robolectric: QR scanning for login and pay
 * codes, the confirm dialog, the WeChat pay and entry activities, and the offline channel. Each
 * test launches the game activity and a local update server, then drives the SDK. It drains the
 * main looper with Start.idle or polls with await, then checks Recorder results, toasts, logs and
 * the requests GamePlusServer saw. Some tests point the static Config.DOMAIN at an unreachable
 * port to force network failure. They restore it in finally, because later tests share the field.
 */
package com.quararex.ghome.sdk;

import static com.belvatro.Checks.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import com.nornetia.gameplus.GamePlus;
import com.nornetia.gameplus.config.Config;
import com.quararex.ghome.sdk.common.GHomeActivityListener;
import com.quararex.ghome.sdk.common.GHomeOfflineApiBase;
import com.quararex.ghome.sdk.common.GHomeWXEntryActivity;
import com.quararex.ghome.sdk.common.GHomeWXPayActivity;

import java.util.ArrayList;
import java.util.List;

import gameplus.GamePlusServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import start.Start;
import update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class GHomeScreensTest {
    /**
     * The launched game activity; it starts the scan screen, so its shadow holds the next started
     * intent.
     */
    private Activity game;
    /**
     * Every callback in a test lands here, so result counts cover all scans made within that test.
     */
    private final Recorder recorder = new Recorder();

    @Before
    public void startGame() throws Exception {
        game = Start.launch();
        UpdateServer.start();
    }

    /**
     * The last request path and params GamePlusServer logged; the list must not be empty when this
     * is called.
     */
    private static String lastRequest() {
        return GamePlusServer.requests.get(GamePlusServer.requests.size() - 1);
    }

    /**
     * Asks GHome to scan with the extend value "ext1" and checks that the started intent targets
     * QRCodeScanActivity. It then builds that activity through setup, so it is resumed and ready
     * for scan results.
     */
    private QRCodeScanActivity scan() {
        GHome.getInstance().scanQRCode(game, "ext1", recorder);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(QRCodeScanActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(QRCodeScanActivity.class, intent).setup().get();
    }

    /**
     * Ids are resolved by name in the dialog's package, so a renamed layout id leaves no view to
     * click and the test fails here.
     */
    private void clickInDialog(String id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(dialog.getContext().getResources()
                .getIdentifier(id, "id", dialog.getContext().getPackageName())).performClick();
    }

    @Test
    public void qrLoginConfirmedPostsTheCodeKeyAndReportsTheScan() throws Exception {
        final QRCodeScanActivity activity = scan();
        // A login code opens a confirm dialog, and nothing is posted until the user confirms.
        activity.onScanQRCodeSuccess("sdo://login?codeKey=login-1");
        assertTrue(ShadowDialog.getLatestDialog() instanceof QRCodeLoginConfirmDialog);
        clickInDialog("login_confirm");
        // The confirm request completes asynchronously, so the test polls until a callback
        // arrives.
        await(() -> recorder.last() != null);
        // codeKey comes from the scanned text, while extend comes from the argument given to
        // scanQRCode.
        assertEquals("/v1/qrcode/confirmLogin {codeKey=login-1, extend=ext1}", lastRequest());
        assertEquals("-10869637 扫码登录成功 {qrdata=sdo://login?codeKey=login-1}", recorder.last());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void qrLoginFailureCancelAndCloseOnlyToast() throws Exception {
        QRCodeScanActivity activity = scan();
        activity.onScanQRCodeSuccess("sdo://login?codeKey=login-2");
        String domain = Config.DOMAIN;
        // Nothing listens on port 1 here, so the confirm request fails.
        Config.DOMAIN = "http://localhost:1";
        try {
            clickInDialog("login_confirm");
            await(() -> "QRCODE_DEBUG扫码登录失败！！！".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            Config.DOMAIN = domain;
        }
        // The screen stays open after the failure, so scanning again reopens the dialog on the
        // same activity.
        activity.onScanQRCodeSuccess("sdo://login?codeKey=login-2");
        clickInDialog("login_cancel");
        Start.idle();
        assertEquals("扫码登录取消！！！", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        activity.onScanQRCodeSuccess("sdo://login?codeKey=login-2");
        clickInDialog("login_close");
        Start.idle();
        assertEquals("扫码登录取消！！！", ShadowToast.getTextOfLatestToast());
        // Failure, cancel and close produce toasts only: no callback reaches the game and the scan
        // screen stays open.
        assertTrue(recorder.results.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void qrPayTakesTheOrderAndPaysOnceThenTheCodeIsRefused() throws Exception {
        final QRCodeScanActivity activity = scan();
        // A pay code skips the dialog: the SDK confirms the code with the server, then pays the
        // order it gets back.
        activity.onScanQRCodeSuccess("sdo://pay?codeKey=pay-1");
        await(() -> recorder.last() != null);
        assertEquals("/v1/qrcode/confirmPay {codeKey=pay-1, qrcodeExtend=ext1}", lastRequest());
        assertEquals("-10869604 支付失败 {orderId=qr-pay-1}", recorder.last());
        assertEquals(1, GamePlus.payTypeStatus);
        assertEquals("pay-1", GamePlus.codeKey);
        assertTrue(activity.isFinishing());
        // The logged pay call shows the order id from the server and the extend value from the
        // scan.
        assertTrue(ShadowLog.getLogsForTag("GamePlus").toString().contains("GamePlus.pay product qr-pay-1 1 gems60 ext1"));

        // The server accepts each pay code once, so a second scan of pay-1 only toasts that the
        // code has expired and adds no callback.
        scan().onScanQRCodeSuccess("sdo://pay?codeKey=pay-1");
        await(() -> "二维码已失效，请重新扫码".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, recorder.results.size());
    }

    @Test
    public void qrPayWithoutAnAnswerToastsTheDefault() throws Exception {
        String domain = Config.DOMAIN;
        Config.DOMAIN = "http://localhost:1";
        try {
            // With no answer from the server, the SDK shows its default toast for failing to get
            // pay parameters.
            scan().onScanQRCodeSuccess("sdo://pay?codeKey=pay-2");
            await(() -> "获取支付参数失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            Config.DOMAIN = domain;
        }
        assertTrue(recorder.results.isEmpty());
    }

    @Test
    public void malformedTextsReportTheLastAcceptedScan() throws Exception {
        // Seeds the last accepted scan; a rejected text leaves it unchanged, so every failure
        // callback carries it as qrdata.
        QRCodeStaticField.qrString = "sdo://login?codeKey=before";
        // Each text breaks one rule: no question mark, wrong scheme, unknown action, no codeKey,
        // or a value containing '='.
        String[] texts = {"no-question-mark", "http://login?codeKey=k", "sdo://share?codeKey=k", "sdo://login?key=k",
            "sdo://login?codeKey=a=b"};
        for (String text : texts) {
            QRCodeScanActivity activity = scan();
            activity.onScanQRCodeSuccess(text);
            Start.idle();
            assertTrue(text, recorder.last().startsWith("-10869639 "));
            assertTrue(recorder.last(), recorder.last().endsWith("{qrdata=sdo://login?codeKey=before}"));
            assertTrue(activity.isFinishing());
        }
        assertEquals(texts.length, recorder.results.size());
    }

    @Test
    public void theScanScreenResumesAndPausesThroughItsBase() {
        final List<String> seen = new ArrayList<String>();
        // Only resume and pause are recorded, to show that the scan screen passes both through its
        // base to the application callbacks.
        Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, android.os.Bundle state) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {
                seen.add("resumed");
            }
            public void onActivityPaused(Activity activity) {
                seen.add("paused");
            }
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, android.os.Bundle state) {}
            public void onActivityDestroyed(Activity activity) {}
        };
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(callbacks);
        GHome.getInstance().scanQRCode(game, "ext1", recorder);
        // Calling pause after setup gives exactly one resume followed by one pause.
        Robolectric.buildActivity(QRCodeScanActivity.class, shadowOf(game).getNextStartedActivity()).setup().pause();
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(callbacks);
        assertEquals("[resumed, paused]", seen.toString());
    }

    @Test
    public void closeButtonAndBackKeyCancelTheScan() {
        QRCodeScanActivity activity = scan();
        // The close button and the back key both report the same cancel with empty qrdata.
        activity.findViewById(activity.getResources().getIdentifier("btn_close", "id", activity.getPackageName()))
                .performClick();
        Start.idle();
        assertEquals("-10869640 二维码扫描取消 {qrdata=}", recorder.last());
        assertTrue(activity.isFinishing());
        activity = scan();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Start.idle();
        assertEquals(2, recorder.results.size());
        assertEquals("-10869640 二维码扫描取消 {qrdata=}", recorder.last());
    }

    /**
     * Builds a pay result intent with the extras the WeChat pay activity reads.
     */
    private static Intent weChatPayResult(int errCode, String errStr) {
        return new Intent().putExtra("wx_resp_type", 5).putExtra("wx_err_code", errCode).putExtra("wx_err_str", errStr);
    }

    @Test
    public void weChatPayResultToastsReachesTheHandlerAndFinishes() {
        // Calling handle first lets the result reach the handler, which logs it under GskWebApi.
        GHomeWXPayHandler.getInstance().handle();
        Activity pay = Robolectric.buildActivity(GHomeWXPayActivity.class, weChatPayResult(-1, "余额不足")).setup().get();
        Start.idle();
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("GskWebApi").toString().contains("wx pay result -1"));
        assertTrue(pay.isFinishing());

        // With no error string, the activity falls back to the default pay failure toast.
        Robolectric.buildActivity(GHomeWXPayActivity.class, weChatPayResult(-1, null)).setup();
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Delivered through newIntent to a running activity; a zero code shows no toast but is
        // still logged, and the activity finishes.
        pay = Robolectric.buildActivity(GHomeWXPayActivity.class).setup().newIntent(weChatPayResult(0, null)).get();
        Start.idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(ShadowLog.getLogsForTag("GskWebApi").toString().contains("wx pay result 0"));
        assertTrue(pay.isFinishing());

        GHome.getInstance().pay(game, "o9", "1", "p1", "", recorder);
        Start.idle();
        // The outcome depends on earlier calls: once GHome.pay has run, a success result leaves
        // the activity open.
        assertFalse(Robolectric.buildActivity(GHomeWXPayActivity.class, weChatPayResult(0, null)).setup().get().isFinishing());
    }

    @Test
    public void weChatEntryForwardsCreateAndNewIntent() {
        final List<String> seen = new ArrayList<String>();
        // The listener is static, so it is removed at the end to keep it from other tests.
        GHomeWXEntryActivity.setWXEntryListener(new GHomeActivityListener() {
            @Override
            public void onCreate(Activity activity) {
                seen.add("create");
            }

            @Override
            public void onNewIntent(Intent intent, Activity activity) {
                seen.add("intent " + intent.getAction());
            }
        });
        Robolectric.buildActivity(GHomeWXEntryActivity.class).setup().newIntent(new Intent("wx"));
        assertEquals("[create, intent wx]", seen.toString());
        GHomeWXEntryActivity.destroyWXEntryListener();
    }

    /**
     * Sets or clears the shadowed active network that the offline channel checks.
     */
    private void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connected) {
            shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                    android.net.NetworkInfo.State.CONNECTED));
        } else {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    /**
     * Clears the recorder, runs the call, drains the main looper and returns the last callback
     * result.
     */
    private String offline(Runnable call) {
        recorder.results.clear();
        call.run();
        Start.idle();
        return recorder.last();
    }

    @Test
    public void offlineChannelOnline() {
        GHomeOffline offline = GHomeOffline.getInstance();
        // Destroy and a throwaway logout reset the offline singleton, whose state persists between
        // tests.
        offline.destroy(game);
        offline.logout(game, new Recorder());
        network(true);
        // This configuration is expected to clear isLandscape, set the message prefix and turn on
        // the LogEnabled setting.
        GamePlus.setAppConfiguration("{\"orientation\":2,\"debug_enable\":1,\"log_enable\":1}");
        try {
            assertEquals("0 初始化成功 {}", offline(() -> offline.initialize(game, "g1", recorder)));
        } finally {
            GamePlus.setAppConfiguration("{}");
        }
        assertFalse(GHomeOfflineApiBase.isLandscape);
        assertEquals("GT_", GamePlus.MSG_PROFIX);
        assertEquals(true, GamePlus.getSetting("LogEnabled"));

        // Pay before login is refused with both a callback and a toast.
        assertEquals("-10869607 请先登陆！ {}",
                offline(() -> offline.pay(game, "o1", "1", "p1", "gems", "6", "", recorder)));
        assertEquals("请先登陆！", ShadowToast.getTextOfLatestToast());
        String login = offline(() -> offline.login(game, recorder));
        assertEquals("0 登录成功 {ticket=" + GamePlus.getLoginInfo(game).getTicket() + ", userid="
                + GamePlus.getLoginInfo(game).getUserid() + "}", login);
        assertEquals("-10869604 支付失败 {orderId=o1}",
                offline(() -> offline.pay(game, "o1", "1", "p1", "gems", "6", "", recorder)));
        // A thirdLogin extra triggers a fresh login callback.
        assertTrue(offline(() -> offline.onNewIntent(new Intent().putExtra("thirdLogin", true))).startsWith("0 登录成功"));
        assertEquals("0 注销成功 {}", offline(() -> offline.logout(game, recorder)));
        assertNull(GHomeOfflineApiBase.userid);

        // 1006, 1009 and 1010 are handled, and any other command is answered as unsupported.
        assertEquals("0 操作成功 {doExtendRequestCommand=1006}", offline(() -> offline.doExtend(game, 1006,
                new java.util.HashMap<String, String>(), recorder)));
        assertTrue(offline(() -> offline.doExtend(game, 1009, null, recorder)).startsWith("0 升级成功"));
        assertEquals("-10869604 支付失败 {orderId=}", offline(() -> offline.doExtend(game, 1010, null, recorder)));
        assertEquals("-10869613 暂不支持 {doExtendRequestCommand=1}",
                offline(() -> offline.doExtend(game, 1, null, recorder)));
        offline.destroy(game);
        Start.idle();
        assertFalse(GHomeOfflineApiBase.initFlag);
    }

    @Test
    public void offlineChannelWithoutNetworkOrWithBadConfiguration() {
        GHomeOffline offline = GHomeOffline.getInstance();
        offline.destroy(game);
        network(false);
        // Without a network, initialize still reports success but leaves initFlag false. Login
        // then falls back to an offline login marked offline=1, and pay is refused.
        assertEquals("0 初始化成功 {}", offline(() -> offline.initialize(game, "g1", recorder)));
        assertFalse(GHomeOfflineApiBase.initFlag);
        assertEquals("0 登录成功 {offline=1}", offline(() -> offline.login(game, recorder)));
        assertEquals("-1 暂不支持话费支付 {}", offline(() -> offline.pay(game, "o1", "1", "p1", "gems", "6", "", recorder)));

        network(true);
        // A configuration that is not JSON must not stop initialize from succeeding.
        GamePlus.setAppConfiguration("not json");
        try {
            assertEquals("0 初始化成功 {}", offline(() -> offline.initialize(game, "g1", recorder)));
        } finally {
            GamePlus.setAppConfiguration("{}");
        }
        offline.destroy(game);
        Start.idle();
    }
}
