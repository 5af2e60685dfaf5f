/*
 * Tests the update flow behind sdgUpgradeCocos2dWrap and the nornetia UpgradeUtility,
 * CommonUtility and EventSubmit against UpdateServer, whose static fields set what each query,
 * package download and event post answers. Each test starts with a reset server, a launched game
 * on Wi-Fi and a freshly initialised wrap. Results are read as native callback lines, started
 * activities, dialogs, files under external storage, or the events the server recorded. Checks and
 * downloads run off the test thread, so results are waited for with Checks.await, and @After stops
 * any download still running.
 */
package com.belvatro.nornetia.gameplus;

import static com.belvatro.Checks.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

import com.belvatro.NativeCalls;
import com.belvatro.castleanddragon.castleanddragonDev;
import com.nornetia.gameplus.upgrade.CommonUtility;
import com.nornetia.gameplus.upgrade.EventSubmit;
import com.nornetia.gameplus.upgrade.UpgradeCallback;
import com.nornetia.gameplus.upgrade.UpgradeUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import start.Start;
import update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private castleanddragonDev game;

    @Before
    public void startGame() throws Exception {
        UpdateServer.start();
        UpdateServer.reset();
        game = Start.launch();
        Start.prepareDevice(ConnectivityManager.TYPE_WIFI);
        // The wrap keeps these fields in statics that outlive a test. They are nulled and bStart
        // is set false by reflection before InitWrap, so each test gets a wrap that has not
        // started.
        for (String name : new String[] {"upgradeUtils", "callback"}) {
            Field field = sdgUpgradeCocos2dWrap.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field started = sdgUpgradeCocos2dWrap.class.getDeclaredField("bStart");
        started.setAccessible(true);
        started.set(null, false);
        sdgUpgradeCocos2dWrap.InitWrap(game);
        // The lines are cleared last so they hold only what the test itself causes.
        NativeCalls.clear();
    }

    @After
    public void stopDownloads() {
        // Stops a download a test left running, so it cannot add lines or files during the next
        // test.
        sdgUpgradeCocos2dWrap.stopUpdate();
        UpdateServer.reset();
    }

    private static void awaitLine(String prefix) throws Exception {
        await(() -> lastStartingWith(prefix) != null);
    }

    /**
     * Returns the last recorded line with the prefix, or null. Scanning the whole list keeps the
     * latest of repeated callbacks.
     */
    private static String lastStartingWith(String prefix) throws Exception {
        String found = null;
        for (String line : NativeCalls.lines()) {
            if (line.startsWith(prefix)) {
                found = line;
            }
        }
        return found;
    }

    /**
     * The wrap saves the package under the app name and version with no separator, e.g. "Castle
     * and Dragon1.1.apk".
     */
    private static File apk(String version) {
        return new File(Environment.getExternalStorageDirectory(), "sdgUpdateService/Castle and Dragon" + version + ".apk");
    }

    @Test
    public void syncCheckAnswersEachOutcome() throws Exception {
        // The result codes as this test fixes them: 1 forced, 2 optional, 0 no newer version, 3 a
        // server error code or HTTP 500, 4 a queryStatus of -1, 5 an unparsable body, 7 unmounted
        // storage, 6 no application metadata.
        assertEquals(1, sdgUpgradeCocos2dWrap.InitUpgrade());
        UpdateServer.forced = false;
        assertEquals(2, sdgUpgradeCocos2dWrap.InitUpgrade(2000));
        // Setting the latest version to 1.0, the installed version, leaves nothing to upgrade.
        UpdateServer.latestVersion = "1.0";
        assertEquals(0, sdgUpgradeCocos2dWrap.InitUpgrade());
        UpdateServer.reset();
        UpdateServer.rcode = 9;
        assertEquals(3, sdgUpgradeCocos2dWrap.InitUpgrade());
        UpdateServer.rcode = 0;
        UpdateServer.queryStatus = 500;
        assertEquals(3, sdgUpgradeCocos2dWrap.InitUpgrade());
        UpdateServer.queryStatus = -1;
        assertEquals(4, sdgUpgradeCocos2dWrap.InitUpgrade());
        UpdateServer.queryStatus = 200;
        UpdateServer.queryBody = "not json";
        assertEquals(5, sdgUpgradeCocos2dWrap.InitUpgrade());
        UpdateServer.queryBody = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(7, sdgUpgradeCocos2dWrap.InitUpgrade());
        // The metadata is removed from the mutable package info and restored in finally, so a
        // failing assertion cannot leave it missing for later tests.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Bundle metaData = info.applicationInfo.metaData;
        info.applicationInfo.metaData = null;
        try {
            assertEquals(6, sdgUpgradeCocos2dWrap.InitUpgrade());
        } finally {
            info.applicationInfo.metaData = metaData;
        }
    }

    @Test
    public void asyncCheckReachesTheGame() throws Exception {
        // Each row holds the code the async check must report and, where not null, the message the
        // line must end with.
        Object[][] cases = {{1, "Forced Upgrade"}, {2, "Optional Upgrade"}, {0, "No Upgrade"}, {3, null}, {5, null},
            {4, null}, {7, "SDCard Not Available"}};
        for (Object[] c : cases) {
            // Every case resets the server and the device, since code 7 changes the storage state
            // and no setting may carry into the next case.
            UpdateServer.reset();
            Start.prepareDevice(ConnectivityManager.TYPE_WIFI);
            int code = (Integer) c[0];
            // Only code 2 is optional. Code 0 comes from an up-to-date latest version, 3 from a
            // server rcode of 2, 5 from a broken body, and 4 from a queryStatus of -1.
            UpdateServer.forced = code != 2;
            UpdateServer.latestVersion = code == 0 ? "1.0" : "1.1";
            UpdateServer.rcode = code == 3 ? 2 : 0;
            UpdateServer.queryBody = code == 5 ? "{broken" : null;
            UpdateServer.queryStatus = code == 4 ? -1 : code == 5 ? 200 : 200;
            if (code == 7) {
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            }
            NativeCalls.clear();
            sdgUpgradeCocos2dWrap.InitUpgradeAsync();
            // The result arrives from another thread, so the line is awaited before the latest one
            // is checked.
            awaitLine("sdgUpgradeCocos2dCallback.ntUpgradeInfoResult(");
            String line = lastStartingWith("sdgUpgradeCocos2dCallback.ntUpgradeInfoResult(");
            assertTrue(line, line.startsWith("sdgUpgradeCocos2dCallback.ntUpgradeInfoResult(" + code + ", "));
            if (c[1] != null) {
                assertTrue(line, line.endsWith(", " + c[1] + ")"));
            }
        }
    }

    @Test
    public void startUpdateDownloadsChecksAndInstalls() throws Exception {
        // Deleting the package first forces a full download instead of a resume or a bare MD5
        // check.
        apk("1.1").delete();
        assertEquals(1, sdgUpgradeCocos2dWrap.InitUpgrade());
        sdgUpgradeCocos2dWrap.startUpdate();
        awaitLine("sdgUpgradeCocos2dCallback.ntMD5CheckFinish(");
        List<String> lines = NativeCalls.lines();
        // The order is download start first, then progress and finish, then MD5 start, with MD5
        // finish last. 204803 appears as both progress and total once the whole package has
        // arrived.
        assertEquals("sdgUpgradeCocos2dCallback.ntDownloadStart()", lines.get(0));
        assertTrue(lines.contains("sdgUpgradeCocos2dCallback.ntDownloadChange(204803, 204803)"));
        assertTrue(lines.contains("sdgUpgradeCocos2dCallback.ntDownloadFinish(true, 下载成功完成)"));
        assertTrue(lines.contains("sdgUpgradeCocos2dCallback.ntMD5CheckStart()"));
        assertEquals("sdgUpgradeCocos2dCallback.ntMD5CheckFinish(true, 更新文件MD5验证成功)", lines.get(lines.size() - 1));
        // After a good MD5 the wrap starts the installer with VIEW, the package-archive MIME type
        // and a file URI to the saved package. The package's bytes must equal what the server
        // served.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("file://" + apk("1.1").getAbsolutePath(), install.getDataString());
        assertTrue(Arrays.equals(UpdateServer.packageBytes("1.1"), java.nio.file.Files.readAllBytes(apk("1.1").toPath())));

        // With the complete file already on disk, starting again skips the download: only the two
        // MD5 lines appear, and idling alone is enough to see them.
        NativeCalls.clear();
        sdgUpgradeCocos2dWrap.stopUpdate();
        sdgUpgradeCocos2dWrap.startUpdate();
        Start.idle();
        assertEquals("[sdgUpgradeCocos2dCallback.ntMD5CheckStart(), sdgUpgradeCocos2dCallback.ntMD5CheckFinish(true, "
                + "更新文件MD5验证成功)]", NativeCalls.lines().toString());
    }

    @Test
    public void aPartialFileIsResumedAndAWrongMd5DeletesIt() throws Exception {
        // The server announces an MD5 that this test expects the package not to match, so the
        // check after the download fails.
        UpdateServer.announcedMd5 = "00000000000000000000000000000000";
        assertEquals(1, sdgUpgradeCocos2dWrap.InitUpgrade());
        File apk = apk("1.1");
        apk.getParentFile().mkdirs();
        // The first 50000 bytes of the real package play the part of an interrupted download.
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(UpdateServer.packageBytes("1.1"), 0, 50000);
        }
        UpdateServer.requests.clear();
        sdgUpgradeCocos2dWrap.startUpdate();
        awaitLine("sdgUpgradeCocos2dCallback.ntMD5CheckFinish(");
        // The resumed request asks only for the rest, with a range starting at 50000. After the
        // failed check the file is deleted.
        assertTrue(UpdateServer.requests.toString(),
                UpdateServer.requests.contains("GET /packages/castleanddragon-1.1.apk bytes=50000-"));
        assertEquals("sdgUpgradeCocos2dCallback.ntMD5CheckFinish(false, 更新文件MD5验证出错)",
                lastStartingWith("sdgUpgradeCocos2dCallback.ntMD5CheckFinish("));
        assertFalse(apk.exists());
    }

    @Test
    public void stopUpdateCancelsTheDownload() throws Exception {
        apk("1.1").delete();
        // Slowing each chunk keeps the download running long enough for stopUpdate to arrive in
        // the middle.
        UpdateServer.chunkDelayMillis = 200;
        assertEquals(1, sdgUpgradeCocos2dWrap.InitUpgrade());
        sdgUpgradeCocos2dWrap.startUpdate();
        awaitLine("sdgUpgradeCocos2dCallback.ntDownloadStart()");
        sdgUpgradeCocos2dWrap.stopUpdate();
        awaitLine("sdgUpgradeCocos2dCallback.ntDownloadCancel()");
        // A cancelled download reports cancel and never reports finish.
        assertNull(lastStartingWith("sdgUpgradeCocos2dCallback.ntDownloadFinish("));
    }

    @Test
    public void networkStatusCodes() {
        // The network codes are 1 for Wi-Fi, 2 for mobile, 3 for ethernet and 0 for the -1 type.
        // The reconnect dialog appears only when true is passed.
        assertEquals(1, sdgUpgradeCocos2dWrap.checkNetworkStatus(false));
        Start.prepareDevice(ConnectivityManager.TYPE_MOBILE);
        assertEquals(2, sdgUpgradeCocos2dWrap.checkNetworkStatus(false));
        Start.prepareDevice(ConnectivityManager.TYPE_ETHERNET);
        assertEquals(3, sdgUpgradeCocos2dWrap.checkNetworkStatus(false));
        Start.prepareDevice(-1);
        assertEquals(0, sdgUpgradeCocos2dWrap.checkNetworkStatus(false));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, sdgUpgradeCocos2dWrap.checkNetworkStatus(true));
        assertEquals("请重新连接你的网络", message(ShadowDialog.getLatestDialog()));
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static AlertDialog awaitDialog(String text) throws Exception {
        // The message view may be missing while the dialog is still being built, so it is checked
        // before its text is read.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && message(ShadowDialog.getLatestDialog()).startsWith(text));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void autoUpdateOnWifiConfirmsThenDownloadsWithProgress() throws Exception {
        apk("1.1").delete();
        // On Wi-Fi, the auto update shows the new-version prompt, and confirming it downloads the
        // package and starts the installer.
        sdgUpgradeCocos2dWrap.testAutoUpgrade();
        AlertDialog dialog = awaitDialog("发现新版本，请点击确定更新。");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The auto path sends nothing to the native side, so the lines stay empty. The install
        // intent points at the saved package.
        assertTrue(NativeCalls.lines().isEmpty());
        assertEquals("file://" + apk("1.1").getAbsolutePath(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void autoUpdateOnMobileAsksAndErrorsAndOfflineShowTheirDialogs() throws Exception {
        // On mobile, the auto update asks first, and the negative button closes the dialog.
        Start.prepareDevice(ConnectivityManager.TYPE_MOBILE);
        sdgUpgradeCocos2dWrap.startAutoUpdate();
        AlertDialog dialog = awaitDialog("目前为移动网络环境，是否更新?");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Start.idle();
        assertFalse(dialog.isShowing());

        // bStart is set false again before each further startAutoUpdate, as in setup.
        resetStart();
        // A server rcode of 4 shows an error dialog naming type 3, the same code the sync check
        // gives for a server error.
        UpdateServer.rcode = 4;
        sdgUpgradeCocos2dWrap.startAutoUpdate();
        awaitDialog("错误类型：[3]");

        resetStart();
        // With no network, the auto update shows the reconnect prompt.
        Start.prepareDevice(-1);
        sdgUpgradeCocos2dWrap.startAutoUpdate();
        awaitDialog("请重新连接你的网络");
    }

    private static void resetStart() throws Exception {
        Field started = sdgUpgradeCocos2dWrap.class.getDeclaredField("bStart");
        started.setAccessible(true);
        started.set(null, false);
    }

    @Test
    public void normalUpgradeDialogStartsTheUpdate() throws Exception {
        apk("1.1").delete();
        // The dialog shows at once; its positive button starts the same download as startUpdate,
        // which reports download start first.
        sdgUpgradeCocos2dWrap.testNormalUpgrade();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitLine("sdgUpgradeCocos2dCallback.ntMD5CheckFinish(true");
        assertEquals("sdgUpgradeCocos2dCallback.ntDownloadStart()", NativeCalls.lines().get(0));
    }

    /**
     * Records only the callbacks whose order the test checks. Progress, MD5 start and reset are
     * ignored so the list stays short.
     */
    private static class Recorder implements UpgradeCallback {
        final List<String> calls = new ArrayList<String>();

        public void onDownloadCancel() {
            calls.add("cancel");
        }

        public void onDownloadChange(long progress, long total) {
        }

        public void onDownloadFinish(boolean success, String message) {
            calls.add("finish " + success);
        }

        public void onDownloadStart() {
            calls.add("start");
        }

        public void onError(String message) {
            calls.add("error " + message);
        }

        public void onMD5CheckFinish(boolean success, String message) {
            calls.add("md5 " + success);
        }

        public void onMD5CheckStart() {
        }

        public void onResetDownload(String message) {
        }

        public void onUpgradeInfoResult(int result, String message) {
            calls.add("info " + result);
        }
    }

    @Test
    public void versionControlUpgradeFindsTheAreaVersionAndDownloadsFromTheBackup() throws Exception {
        UpgradeUtility utility = new UpgradeUtility();
        // For UpgradeUtility the results are 1 when area "7" has a newer version and 0 for "9". An
        // unknown area or another channel id gives -5, and a version-control body without the
        // expected structure gives -6.
        assertEquals(1, utility.InitUpgrade(game, 1000, "7"));
        assertEquals(0, new UpgradeUtility().InitUpgrade(game, 1000, "9"));
        assertEquals(-5, new UpgradeUtility().InitUpgrade(game, 1000, "nowhere"));
        UpgradeUtility other = new UpgradeUtility();
        other.SetChannelId("other");
        assertEquals(-5, other.InitUpgrade(game, 1000, "7"));
        UpdateServer.verCtrlBody = "{\"versions\":1}";
        assertEquals(-6, new UpgradeUtility().InitUpgrade(game, 1000, "7"));
        UpdateServer.verCtrlBody = null;

        // With the main package path down, the download must come from the backup path. Here the
        // saved name has an underscore before the version.
        UpdateServer.packagesDown = true;
        File apk = new File(Environment.getExternalStorageDirectory(), "sdgUpdateService/Castle and Dragon_1.1.apk");
        apk.delete();
        final Recorder recorder = new Recorder();
        UpgradeUtility async = new UpgradeUtility();
        long started = System.currentTimeMillis();
        async.InitUpgradeAsync(game, 1000, "default", recorder);
        // InitUpgradeAsync must return within 800 ms and report its result, 1, through the
        // callback.
        assertTrue(System.currentTimeMillis() - started < 800);
        await(() -> recorder.calls.contains("info 1"));
        async.startUpdate(recorder);
        await(() -> recorder.calls.contains("md5 true"));
        // The callbacks must arrive in order: info, download start, finish, then MD5.
        assertEquals("[info 1, start, finish true, md5 true]", recorder.calls.toString());
        assertTrue(UpdateServer.requests.contains("GET /backup/castleanddragon-1.1.apk"));
        assertEquals("file://" + apk.getAbsolutePath(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void versionControlAutoUpdateShowsItsDialog() throws Exception {
        new UpgradeUtility().startAutoUpdate(game, "7");
        awaitDialog("发现新版本，请点击确定更新。");
    }

    @Test
    public void compareVersionRules() throws Exception {
        // compareVersion is private, so it is reached by reflection. Each case gives the old
        // version, the new version and whether the new one counts as newer.
        Method compare = UpgradeUtility.class.getDeclaredMethod("compareVersion", String.class, String.class);
        compare.setAccessible(true);
        UpgradeUtility utility = new UpgradeUtility();
        // Parts compare as numbers, so 1.10 is newer than 1.9, and an extra part (1.0 to 1.0.1) is
        // not newer. The table expects 1.a not newer than 1.B, which plain character codes would
        // not give. A null old version gives false.
        Object[][] cases = {{"1.0", "1.1", true}, {"1.10", "1.9", false}, {"1.9", "1.10", true}, {"1.1", "1.1", false},
            {"1.0", "1.0.1", false}, {"1.a", "1.b", true}, {"1.B", "1.a", false}, {null, "1", false}};
        for (Object[] c : cases) {
            assertEquals(Arrays.toString(c), c[2], compare.invoke(utility, c[0], c[1]));
        }
    }

    @Test
    public void fileRules() throws Exception {
        File file = new File(app.getCacheDir(), "pkg.bin");
        file.delete();
        // checkFileExists gives 0 for a missing file and 1 when the file is shorter than the
        // expected size (3 < 10). It gives 2 when the size matches (3 = 3), and 0 when the file is
        // longer (3 > 2), in which case it deletes the file.
        assertEquals(0, CommonUtility.checkFileExists(file.getPath(), 10));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("abc".getBytes("UTF-8"));
        }
        assertEquals(1, CommonUtility.checkFileExists(file.getPath(), 10));
        assertEquals(2, CommonUtility.checkFileExists(file.getPath(), 3));
        // This is the MD5 of the three bytes "abc" written above, in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CommonUtility.fileMD5(file.getPath()));
        assertEquals(0, CommonUtility.checkFileExists(file.getPath(), 2));
        assertFalse(file.exists());
        // Each byte becomes two lowercase hex digits read unsigned, so the byte cast from 160
        // gives "a0".
        assertEquals("000fa0ff", CommonUtility.byteArrayToHex(new byte[] {0, 15, (byte) 160, (byte) 255}));
    }

    /**
     * Waits until the server holds an event with the code, then parses that event's eventinfo
     * field as JSON.
     */
    private static JSONObject awaitEvent(String code) throws Exception {
        await(() -> event(code) != null);
        return new JSONObject(event(code).get("eventinfo"));
    }

    private static Map<String, String> event(String code) {
        // The list is locked while it is scanned, because the server adds events to it from its
        // own threads.
        synchronized (UpdateServer.events) {
            for (Map<String, String> event : UpdateServer.events) {
                if (code.equals(event.get("eventcode"))) {
                    return event;
                }
            }
        }
        return null;
    }

    @Test
    public void eventReportsCarryTheStepsFields() throws Exception {
        apk("1.1").delete();
        Thread.sleep(500);
        UpdateServer.events.clear();
        // Slow chunks make the download take long enough for totaltime to be at least 1.
        UpdateServer.chunkDelayMillis = 100;
        assertEquals(1, sdgUpgradeCocos2dWrap.InitUpgrade());
        sdgUpgradeCocos2dWrap.startUpdate();
        awaitLine("sdgUpgradeCocos2dCallback.ntMD5CheckFinish(");
        JSONObject first = awaitEvent("12010001");
        JSONObject found = awaitEvent("12020004");
        // Sequence numbers count reports within one session: 12020004 must come two after
        // 12010001, and both carry the same sessionid.
        assertEquals(Integer.parseInt(first.getString("sequence")) + 2, Integer.parseInt(found.getString("sequence")));
        assertEquals("1.1", found.getString("apktversion"));
        assertEquals("1.0", found.getString("apkcversion"));
        assertEquals("791000", found.getString("projectid"));
        assertEquals("baidu", found.getString("channelid"));
        assertEquals("WIFI", found.getString("networktype"));
        assertEquals(app.getPackageName(), found.getString("packagename"));
        assertEquals(first.getString("sessionid"), found.getString("sessionid"));
        JSONObject done = awaitEvent("12020007");
        assertTrue(Integer.parseInt(done.getString("totaltime")) >= 1);
        // totalbytes equals the full package length, since nothing was on disk before the
        // download.
        assertEquals(String.valueOf(UpdateServer.packageBytes("1.1").length), done.getString("totalbytes"));
        awaitEvent("12020008");
    }

    @Test
    public void eventSubmitChoosesItsFields() throws Exception {
        // The submit URL is static; it is saved here and restored in finally so a changed URL does
        // not reach other tests.
        String url = UpgradeUtility.m_dataSubmitUrl;
        UpgradeUtility.m_dataSubmitUrl = "http://events.example:8080/rules/eventInfoSubmit";
        try {
            EventSubmit submit = new EventSubmit();
            submit.Init(game);
            submit.setServerIP("http://update.example/verctrl/castleanddragon.json");
            submit.setStrHttpResCode("503");
            submit.setAPKTargetVersion("2.0");
            // The event code joins the four parts, so "12", "99", "02" and "03" give 12990203. The
            // fifth argument becomes msg.
            submit.sendReport("12", "99", "02", "03", "bad code");
            JSONObject bad = awaitEvent("12990203");
            assertEquals("/rules/eventInfoSubmit", event("12990203").get("path"));
            // The first report from a new EventSubmit has sequence 0, and the next has 1.
            assertEquals("0", bad.getString("sequence"));
            assertEquals("503", bad.getString("httpresponse"));
            assertEquals("http://update.example/verctrl/castleanddragon.json", bad.getString("serverip"));
            assertEquals("bad code", bad.getString("msg"));
            // This code carries serverip and httpresponse but not the target version. 12020005
            // below carries the version and none of the others, so the code decides which fields
            // go in.
            assertFalse(bad.has("apktversion"));
            submit.sendReport("12", "02", "00", "05");
            JSONObject start = awaitEvent("12020005");
            assertEquals("1", start.getString("sequence"));
            assertEquals("2.0", start.getString("apktversion"));
            assertFalse(start.has("serverip") || start.has("httpresponse") || start.has("msg"));
            submit.sendReport("12", "99", "02", "04");
            // Unlike 12990203, 12990204 carries no httpresponse.
            assertFalse(awaitEvent("12990204").has("httpresponse"));
            // With no submit URL set, the report goes to the default
            // /launchersubmit/eventInfoSubmit path.
            UpgradeUtility.m_dataSubmitUrl = null;
            new EventSubmit().sendReport("12", "99", "03", "01");
            awaitEvent("12990301");
            assertEquals("/launchersubmit/eventInfoSubmit", event("12990301").get("path"));
        } finally {
            UpgradeUtility.m_dataSubmitUrl = url;
        }
    }
}
