/*
 * Drives the native bridge GHomeHelper and the GHome singleton under Robolectric. It checks the
 * lines NativeCalls records for the engine side and the settings stored on GamePlus. Each test
 * starts from a destroyed GHome and an empty NativeCalls log, so initialize must be called again
 * wherever it is needed. Tests cover init, login gating, logout, pay, tickets, doExtend commands,
 * the signed role report sent to GamePlusServer, config and order queries, and which codes
 * logReport records.
 */
package com.quararex.ghome.sdk;

import static com.belvatro.Checks.await;
import static com.belvatro.Checks.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.belvatro.GHomeHelper;
import com.belvatro.NativeCalls;
import com.nornetia.gameplus.GamePlus;
import com.nornetia.gameplus.util.SignUtil;
import com.quararex.ghome.sdk.common.Constants;
import com.quararex.ghome.sdk.common.GHomeApiBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import gameplus.GamePlusServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import start.Start;
import update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class GHomeTest {
    private Activity game;

    @Before
    public void startGame() throws Exception {
        game = Start.launch();
        // Destroy plus idle resets the singleton left by earlier tests; clearing NativeCalls
        // afterwards drops every line written so far.
        GHome.getInstance().destroy(game);
        Start.idle();
        NativeCalls.clear();
    }

    private static List<String> calls() throws Exception {
        return NativeCalls.lines();
    }

    private static String last() throws Exception {
        return NativeCalls.last();
    }

    @Test
    public void initializeAnswersZeroTwiceAndTheGlobalCallbackForcesLogout() throws Exception {
        GHomeHelper.initialize("791000");
        assertEquals("GHomeHelper.onInitCallBack(0, 初始化成功)", last());
        assertEquals("791000", GamePlus.getSetting("GameId"));
        // A second initialize answers 0 again, but with an empty message.
        GHomeHelper.initialize("791000");
        assertEquals("GHomeHelper.onInitCallBack(0, )", last());
        // Only this global code makes the bridge force a logout; any other code produces no native
        // call.
        GamePlus.fireGlobalCallback("-10869624");
        assertEquals("GHomeHelper.forceLogout()", last());
        NativeCalls.clear();
        GamePlus.fireGlobalCallback("-1");
        assertTrue(calls().isEmpty());
    }

    @Test
    public void loginReachesTheGameOnlyAfterInitialize() throws Exception {
        // Before initialize, login produces no native call at all.
        GHomeHelper.login();
        assertTrue(calls().isEmpty());
        GHomeHelper.initialize("791000");
        GHomeHelper.login();
        String line = last();
        assertEquals("GHomeHelper.onLogined(0, 登录成功, " + GamePlus.getLoginInfo(game).getTicket() + ", "
                + GamePlus.getLoginInfo(game).getUserid() + ")", line);
    }

    @Test
    public void logoutPayLoginAreaAndFloatIcon() throws Exception {
        GHomeHelper.initialize("791000");
        GHomeHelper.logout();
        assertEquals("GHomeHelper.onLogouted(0, 注销成功)", last());
        GHomeHelper.pay("body", "gems", "600", "info");
        assertEquals("GHomeHelper.onPayed(-10869604, 支付失败, )", last());
        // The log shows GamePlus.pay receiving the third argument first, then the second, the
        // first and the fourth.
        assertTrue(logged("GamePlus", "GamePlus.pay product 600 gems body info"));
        GHomeHelper.loginArea("area-7");
        Start.idle();
        assertEquals("area-7", GamePlus.getSetting("GameArea"));
        GHomeHelper.showFloatIcon(true);
        // With only the show flag given, the float icon is logged at position 999.
        assertTrue(logged("GamePlus", "GHomeApiBase.showFloatIcon() ->show=true position=999"));
    }

    @Test
    public void getTicketGivesTheTicketOrAnEmptyOne() throws Exception {
        GHomeHelper.getTicket("791000", "1");
        // A ticket is "T" followed by 32 lowercase hex digits. setNextTicketResult makes the next
        // request fail with that code and an empty ticket.
        assertTrue(last(), last().matches("GHomeHelper\\.onGetTicket\\(0, success, T[0-9a-f]{32}\\)"));
        GamePlus.setNextTicketResult(-10869602);
        GHomeHelper.getTicket("791000", "1");
        assertEquals("GHomeHelper.onGetTicket(-10869602, ticket refused, )", last());
    }

    @Test
    public void doExtendCommands() throws Exception {
        Recorder recorder = new Recorder();
        // 1006 needs a marketCode param: with none it answers the params error, and with one it
        // stores the value as the MarketCode setting.
        GHome.getInstance().doExtend(game, 1006, null, recorder);
        Start.idle();
        assertEquals("-10869612 参数错误 {}", recorder.last());
        Map<String, String> params = new HashMap<String, String>();
        params.put("marketCode", "B7");
        GHome.getInstance().doExtend(game, 1006, params, recorder);
        Start.idle();
        assertEquals("0 操作成功 {doExtendRequestCommand=1006}", recorder.last());
        assertEquals("B7", GamePlus.getSetting("MarketCode"));
        GHome.getInstance().doExtend(game, 1009, null, recorder);
        Start.idle();
        assertTrue(recorder.last(), recorder.last().startsWith("0 升级成功 {"));
        // 1003 without ucAction is answered as unsupported, like an unknown command.
        GHome.getInstance().doExtend(game, 1003, new HashMap<String, String>(), recorder);
        Start.idle();
        assertEquals("-10869613 暂不支持 {doExtendRequestCommand=1003}", recorder.last());
        GHome.getInstance().doExtend(game, 4242, null, recorder);
        Start.idle();
        assertEquals("-10869613 暂不支持 {doExtendRequestCommand=4242}", recorder.last());
    }

    @Test
    public void roleReportReachesTheServerSignedWithTheRolesFields() throws Exception {
        UpdateServer.start();
        Recorder recorder = new Recorder();
        Map<String, String> params = new HashMap<String, String>();
        params.put("ucAction", "submit");
        params.put("data", "{\"zoneId\":\"5\",\"roleLevel\":\"10\",\"roleName\":\"a b\"}");
        // With ucAction "submit", 1003 renames zoneId and roleLevel to areaId and level, adds
        // from=2 and posts them to reportRole. The request is signed over the params sorted by key
        // and joined as key=value with '&'. ucAction is removed from the caller's map, and the
        // callback still says unsupported.
        GHome.getInstance().doExtend(game, 1003, params, recorder);
        String report = "/v1/account/reportRole {roleName=a b, level=10, from=2, areaId=5, sign="
                + SignUtil.sign("areaId=5&from=2&level=10&roleName=a b") + "}";
        await(() -> GamePlusServer.requests.contains(report));
        assertFalse(params.containsKey("ucAction"));
        assertEquals("[-10869613 暂不支持 {doExtendRequestCommand=1003}]", recorder.results.toString());
        // The success log comes after the request, so it is polled separately.
        await(() -> logged("GamePlus", "角色信息上报成功"));
    }

    @Test
    public void configurationOrdersReorderSwitchAndThirdLogin() throws Exception {
        GHome.getInstance().initialize(game, "791000", new Recorder());
        Recorder recorder = new Recorder();
        GHome.getInstance().getAreaConfig(game, recorder);
        GHome.getInstance().getProductConfig(game, recorder);
        Start.idle();
        assertTrue(recorder.results.get(0).contains("areaId"));
        assertTrue(recorder.results.get(1).contains("productId"));

        // The forced pay code makes the first checkOrder report failure; the second then finds no
        // open order.
        GamePlus.setNextPayResult(-10869632);
        GHome.getInstance().checkOrder(game, recorder);
        Start.idle();
        assertTrue(recorder.last().startsWith("-10869632 支付失败"));
        GHome.getInstance().checkOrder(game, recorder);
        Start.idle();
        assertTrue(recorder.last().startsWith("0 没有未完成订单"));
        GHome.getInstance().reorder(game, recorder);
        Start.idle();
        assertTrue(recorder.last().startsWith("-10869604 支付失败"));

        recorder.results.clear();
        GHome.getInstance().switchAccount(game, recorder);
        Start.idle();
        assertEquals(1, recorder.results.size());
        assertTrue(recorder.last().startsWith("0 登录成功"));
        String user = GamePlus.getLoginInfo(game).getUserid();
        // A plain intent adds no callback; only the thirdLogin extra logs in again, as a different
        // user.
        GHome.getInstance().onNewIntent(new Intent());
        Start.idle();
        assertEquals(1, recorder.results.size());
        GHome.getInstance().onNewIntent(new Intent().putExtra("thirdLogin", true));
        Start.idle();
        assertEquals(2, recorder.results.size());
        assertFalse(user.equals(GamePlus.getLoginInfo(game).getUserid()));

        GHome.getInstance().setGameEngine("cocos2dx");
        GHome.getInstance().setReleaseEnvironment(true);
        assertEquals("cocos2dx", GamePlus.getSetting("GameEngine"));
        assertEquals(true, GamePlus.getSetting("ReleaseEnvironment"));
    }

    @Test
    public void onlyFailuresOtherThanTheCancelsAreReported() {
        ShadowLog.clear();
        // Of these codes only 0, -10869604 and -10869637 produce a LogReport line; the rest are
        // dropped.
        for (int code : new int[] {0, -10869604, -10869637, -100, -10869609, 1, 3}) {
            GHomeApiBase.logReport(game, 3, code, "x", "");
        }
        StringBuilder reported = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LogReport")) {
            // Pulls the code= value out of each report line.
            reported.append(item.msg.replaceAll(".*code=(-?\\d+).*", "$1")).append(' ');
        }
        assertEquals("0 -10869604 -10869637 ", reported.toString());
        Recorder recorder = new Recorder();
        // doCallback hands code, message and params to the listener, and with a null context it
        // adds no LogReport line.
        GHomeApiBase.doCallback(null, recorder, 4, "logout", "", 1, "done", null);
        assertEquals("1 done null", recorder.last());
        assertEquals(3, ShadowLog.getLogsForTag("LogReport").size());
    }

    @Test
    public void errorMessagesFallBackToUnknown() {
        assertEquals("参数错误！", Constants.getErrorMsg(Constants.ERROR_PARAMS_ERROR));
        assertEquals("渠道用户中心注销！", Constants.getErrorMsg(Constants.EVENT_ACCOUNT_LOGOUT));
        // Codes without their own message, event codes included, map to the unknown-error text.
        assertEquals("未知错误。", Constants.getErrorMsg(Constants.ERROR_GUEST_ORDERID_NOT_EXIT));
        assertEquals("未知错误。", Constants.getErrorMsg(Constants.EVENT_ACCOUNT_CHANGED));
    }
}
