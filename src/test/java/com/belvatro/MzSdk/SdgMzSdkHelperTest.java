/*
 * Robolectric tests of SdgMzSdkHelper against stub channel SDKs. Each test launches the game,
 * clears NativeCalls and drives login, account switch, logout, pay, role data, channel functions,
 * the age check, the back key or stringToMap. It then checks the text of the last native call or
 * the stats lines logged under UsageStatsAssist. BDGameSDK and MzPolySdk are told the next result
 * they should give before the call that uses it.
 */
package com.belvatro.MzSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.baidu.gamesdk.BDGameSDK;
import com.belvatro.NativeCalls;
import com.belvatro.castleanddragon.castleanddragonDev;
import com.meizu.flyme.gamepolysdk.MzPolySdk;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import start.Start;

@RunWith(RobolectricTestRunner.class)
public class SdgMzSdkHelperTest {
    private castleanddragonDev game;

    @Before
    public void startGame() {
        game = Start.launch();
        // Clearing after launch drops the native calls made during start-up, so last() sees only
        // what the test triggers.
        NativeCalls.clear();
    }

    private static List<String> calls() throws Exception {
        return NativeCalls.lines();
    }

    private static String last() throws Exception {
        return NativeCalls.last();
    }

    private static String stats(String event) {
        // The loop keeps overwriting found, so the latest matching message wins; with no match the
        // result is null.
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UsageStatsAssist")) {
            if (item.msg.startsWith(event)) {
                found = item.msg;
            }
        }
        return found;
    }

    private static HashMap<String, String> loginData(String line) {
        // A successful login line looks like SdgMzSdkHelper.onLoginCallBack(true, 0, fields); the
        // prefix is cut off and the rest is parsed with stringToMap.
        String prefix = "SdgMzSdkHelper.onLoginCallBack(true, 0, ";
        assertTrue(line, line.startsWith(prefix));
        // length() - 1 drops the closing parenthesis before parsing.
        return SdgMzSdkHelper.stringToMap(line.substring(prefix.length(), line.length() - 1));
    }

    @Test
    public void loginReachesTheGameWithThePolyUserAndRelogsOnSessionInvalid() throws Exception {
        SdgMzSdkHelper.login();
        HashMap<String, String> data = loginData(last());
        assertEquals("baidu", data.get("channelId"));
        // The poly user id is the channel name and the Baidu uid joined by an underscore, and the
        // user name puts "user" before the uid.
        assertEquals("baidu_" + BDGameSDK.getLoginUid(), data.get("polyUid"));
        assertEquals(BDGameSDK.getLoginAccessToken(), data.get("polyToken"));
        assertEquals("user" + BDGameSDK.getLoginUid(), data.get("userName"));

        NativeCalls.clear();
        // A session-invalid event from the channel makes the helper log in again and send a fresh
        // success line, checked here with the same uid.
        BDGameSDK.fireSessionInvalid();
        assertEquals("baidu_" + BDGameSDK.getLoginUid(), loginData(last()).get("polyUid"));
    }

    @Test
    public void loginErrorsReachTheGame() throws Exception {
        // Both -20 and -5 arrive as failures with the same message, showing that the code is
        // passed through unchanged.
        BDGameSDK.setNextLoginResult(-20);
        SdgMzSdkHelper.login();
        assertEquals("SdgMzSdkHelper.onLoginCallBack(false, -20, login failed)", last());
        BDGameSDK.setNextLoginResult(-5);
        SdgMzSdkHelper.login();
        assertEquals("SdgMzSdkHelper.onLoginCallBack(false, -5, login failed)", last());
    }

    @Test
    public void accountSwitchFromTheFloatWindow() throws Exception {
        SdgMzSdkHelper.login();
        NativeCalls.clear();
        // Result 0 reports the new account through onSwitchAccountCallBack; the tab after the uid
        // makes the match exact rather than a prefix of a longer uid.
        BDGameSDK.fireAccountSwitch(0);
        String line = last();
        assertTrue(line, line.startsWith("SdgMzSdkHelper.onSwitchAccountCallBack("));
        assertTrue(line, line.contains("polyUid=baidu_" + BDGameSDK.getLoginUid() + "\t"));
        // -20 and -21 are reported through onLoginCallBack, not through the switch callback.
        BDGameSDK.fireAccountSwitch(-20);
        assertEquals("SdgMzSdkHelper.onLoginCallBack(false, -20, switch failed)", last());
        BDGameSDK.fireAccountSwitch(-21);
        assertEquals("SdgMzSdkHelper.onLoginCallBack(false, -21, switch failed)", last());
        NativeCalls.clear();
        // -3 leads to no native call at all.
        BDGameSDK.fireAccountSwitch(-3);
        assertTrue(calls().isEmpty());
    }

    @Test
    public void logoutReachesTheGame() throws Exception {
        SdgMzSdkHelper.login();
        SdgMzSdkHelper.logout();
        assertEquals("SdgMzSdkHelper.onLogoutCallBack(true, 0, )", last());
    }

    @Test
    public void payIsUnpaidUnlessTheChannelPays() throws Exception {
        SdgMzSdkHelper.login();
        // Action 1 is the role login; roleId r9 is kept and shows up in the later pay stats.
        SdgMzSdkHelper.setGameRoleData("roleId=r9\tzoneId=3", 1);
        // With no pay result set, the stub pay ends unpaid with code 4001.
        SdgMzSdkHelper.pay("orderId=7\ttotalPrice=6\tproductName=gems\tbuyCount=x");
        assertEquals("SdgMzSdkHelper.onPayedCallBack(false, 4001, pay failed)", last());
        assertTrue(stats("onPayStart").contains("role=r9"));

        BDGameSDK.setNextPayResult(0);
        SdgMzSdkHelper.pay("orderId=8\ttotalPrice=6\tproductPerPrice=2\tbuyCount=3\textendParam=a=b");
        // The success line echoes every pay field, missing ones as empty, sorted by name except
        // buyCount, which comes last; extendParam keeps "a=b" after its first '='.
        assertEquals("SdgMzSdkHelper.onPayedCallBack(true, 0, extendParam=a=b\tgameRoleId=\tgameRoleName=\t"
                + "gameServerId=\torderId=8\tproductBody=\tproductDesc=\tproductId=\tproductName=\t"
                + "productPerPrice=2\tproductSubject=\ttotalPrice=6\tbuyCount=3)", last());
        // The trailing space in "onPay " keeps this from matching the "onPayStart" line.
        String pay = stats("onPay ");
        // perPrice=2.0 shows the unit price is parsed as a number and printed as a double.
        assertTrue(pay, pay.contains("order=8") && pay.contains("perPrice=2.0") && pay.contains("count=3")
                && pay.contains("role=r9") && pay.contains("success=true"));

        // Channel result -31 reaches the game as code 4004.
        BDGameSDK.setNextPayResult(-31);
        SdgMzSdkHelper.pay("orderId=9");
        assertEquals("SdgMzSdkHelper.onPayedCallBack(false, 4004, pay failed)", last());

        // The poly server's order refusal reaches the game with its status, 500, and its text.
        MzPolySdk.setNextOrderAnswer(500, "order refused");
        SdgMzSdkHelper.pay("orderId=10");
        assertEquals("SdgMzSdkHelper.onPayedCallBack(false, 500, order refused)", last());
    }

    @Test
    public void roleDataReachesTheStatsForEachAction() throws Exception {
        SdgMzSdkHelper.login();
        SdgMzSdkHelper.setGameRoleData("roleId=r1\troleName=Ann\tzoneId=5", 0);
        // Action 0 logs onRoleCreate; a field that wasn't given prints empty, as roleLevel= shows.
        assertTrue(stats("onRoleCreate").contains("roleId=r1 roleName=Ann roleLevel= "));
        assertTrue(stats("onRoleCreate").endsWith("zone=5 page=page_role_create"));
        SdgMzSdkHelper.setGameRoleData("roleId=r2\tzoneId=bad", 1);
        // A zoneId that is not a number is logged as zone=0.
        assertTrue(stats("onRoleLogin").contains("roleId=r2") && stats("onRoleLogin").endsWith("zone=0"));
        SdgMzSdkHelper.setGameRoleData("roleId=r3\troleLevel=9", 2);
        assertTrue(stats("onRoleUpgrade").contains("roleId=r3 roleName= roleLevel=9"));
        // An unknown action, here 7, is logged as onRoleCreate.
        SdgMzSdkHelper.setGameRoleData("roleId=r4", 7);
        assertTrue(stats("onRoleCreate").contains("roleId=r4"));
    }

    @Test
    public void channelFunctionsAndAgeCheck() throws Exception {
        // 1001 is reported as supported and 109 is not; the three callChannelFunction overloads
        // make no native call.
        assertTrue(SdgMzSdkHelper.isChannelFunctionSupported(1001));
        assertFalse(SdgMzSdkHelper.isChannelFunctionSupported(109));
        SdgMzSdkHelper.callChannelFunction();
        SdgMzSdkHelper.callChannelFunction(109);
        SdgMzSdkHelper.callChannelFunction(109, "data");
        assertTrue(calls().isEmpty());

        // An age text that parses as a number succeeds with that number; any other text, or an
        // error, gives false with 0.
        SdgMzSdkHelper.getInstance().onSuccess("18");
        assertEquals("SdgMzSdkHelper.onCheckUserAgeCallBack(true, 18)", last());
        SdgMzSdkHelper.getInstance().onSuccess("adult");
        assertEquals("SdgMzSdkHelper.onCheckUserAgeCallBack(false, 0)", last());
        SdgMzSdkHelper.getInstance().onError(true, "no age");
        assertEquals("SdgMzSdkHelper.onCheckUserAgeCallBack(false, 0)", last());
    }

    @Test
    public void backKeyShowsTheChannelExitConfirmationAndCancelKeepsTheGame() throws Exception {
        game.onBackPressed();
        // Start.idle runs the posted work so the dialog is showing before it is looked up.
        Start.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The negative button closes the dialog and leaves the game running, with no native call.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Start.idle();
        assertFalse(dialog.isShowing());
        assertFalse(game.isFinishing());
        assertTrue(calls().isEmpty());
    }

    @Test
    public void stringToMapRules() {
        // Tabs split pairs and the first '=' splits key from value. " a=1 " is trimmed, "=z" with
        // an empty key, "nokey" and empty pieces are dropped, "b=x=y" keeps x=y, and the later a=2
        // replaces a=1.
        HashMap<String, String> map = SdgMzSdkHelper.stringToMap(" a=1 \t\t=z\tnokey\tb=x=y\ta=2\t ");
        assertEquals(2, map.size());
        assertEquals("2", map.get("a"));
        assertEquals("x=y", map.get("b"));
    }
}
