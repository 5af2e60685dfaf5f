/*
 * Stand-in for the GamePlus SDK, a sign-in and billing service that is not rebuilt: it answers as
 * its servers and screens would, plainly. Init and settings are kept; the app configuration is an
 * empty JSON object unless a test's own call gives one; handshake answers code "0"; tickets, the
 * login view and the guest login answer code 0 with a made ticket and user id (kept as the login
 * info); logout answers 0; pay and order checks answer unpaid unless a test's own call sets the next
 * result; the network check answers "0" when a network is connected. The global callback is kept,
 * and a test's own call can fire it.
 */
package com.nornetia.gameplus;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nornetia.gameplus.callback.CheckPayOrderStatusCallback;
import com.nornetia.gameplus.callback.ConfigurationCallback;
import com.nornetia.gameplus.callback.GetTicketCallback;
import com.nornetia.gameplus.callback.GlobalCallback;
import com.nornetia.gameplus.callback.LoginCallback;
import com.nornetia.gameplus.callback.LogoutCallback;
import com.nornetia.gameplus.callback.PayCallback;
import com.nornetia.gameplus.callback.SmsPayCallback;
import com.nornetia.gameplus.callback.my_activateCodeCallback;
import com.nornetia.gameplus.callback.my_checkNetworkStatusCallback;
import com.nornetia.gameplus.callback.my_guestLoginCallback;
import com.nornetia.gameplus.callback.my_handshakeCallback;
import com.nornetia.gameplus.log.LogDebugger;
import com.nornetia.gameplus.model.LoginInfoModel;
import com.nornetia.gameplus.util.IMEIUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GamePlus {
    /** Unpaid: the code GamePlus gives a payment that did not go through. */
    public static final int PAY_FAILED = -10869604;

    public static String MSG_PROFIX = "G_";
    public static String MSG_RESETPASS = "GP#";
    public static String MSG_GUESTUPDATE = "GU#";
    public static boolean isOfflineGame = false;
    public static int payTypeStatus = 0;
    public static String codeKey = "";

    private static final Map<String, Object> settings = new HashMap<String, Object>();
    private static String appConfiguration = "{}";
    private static int nextPayResult = PAY_FAILED;
    private static int nextTicketResult = 0;
    private static GlobalCallback globalCallback;
    private static LoginInfoModel loginInfo;
    private static int logins = 0;

    private static void set(String name, Object value) {
        settings.put(name, value);
        LogDebugger.println("GamePlus." + name + " = " + value);
    }

    /** What a setting was last set to, by the name of its setter without "set". */
    public static Object getSetting(String name) {
        return settings.get(name);
    }

    /** A test's own call: the app configuration that the next configuration requests answer. */
    public static void setAppConfiguration(String json) {
        appConfiguration = json;
    }

    /** A test's own call: the next pay or order check answers this code (0 is paid). */
    public static void setNextPayResult(int code) {
        nextPayResult = code;
    }

    /** A test's own call: the next ticket request answers this code (0 gives a ticket). */
    public static void setNextTicketResult(int code) {
        nextTicketResult = code;
    }

    /** A test's own call: GamePlus reports an event through the global callback. */
    public static void fireGlobalCallback(String code) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("code", code);
        globalCallback.callback(result);
    }

    public static void setSdkVersion(String version) {
        set("SdkVersion", version);
    }

    public static void setChannelSdkVersion(String version) {
        set("ChannelSdkVersion", version);
    }

    public static void setMarketCode(String code) {
        set("MarketCode", code);
    }

    public static void setLogEnabled(boolean enabled) {
        set("LogEnabled", enabled);
    }

    public static void setGuestSubLoginEnable(boolean enabled) {
        set("GuestSubLoginEnable", enabled);
    }

    public static void setaliFastPay(boolean enabled) {
        set("aliFastPay", enabled);
    }

    public static void setSmsCenter(Context context, String number) {
        set("SmsCenter", number);
    }

    public static void setLoadWaitTime(int time) {
        set("LoadWaitTime", time);
    }

    public static void setGameEngine(String engine) {
        set("GameEngine", engine);
    }

    public static void setReleaseEnvironment(boolean release) {
        set("ReleaseEnvironment", release);
    }

    public static void my_initGame(Activity activity, String gameId) {
        set("GameId", gameId);
    }

    public static void my_getAppConfiguration(Activity activity, String marketCode, ConfigurationCallback callback) {
        callback.callback(0, "success", appConfiguration);
    }

    public static void my_getErrorCode(Activity activity, String gameId, String marketCode, boolean fetch) {
        LogDebugger.println("GamePlus.my_getErrorCode fetch=" + fetch);
    }

    public static void my_updateAgreement(Activity activity) {
        LogDebugger.println("GamePlus.my_updateAgreement");
    }

    public static void my_setGlobalCallback(GlobalCallback callback) {
        globalCallback = callback;
    }

    public static void my_handshake(Activity activity, my_handshakeCallback callback) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("code", "0");
        callback.callback(result);
    }

    public static void my_checkNetworkStatus(Activity activity, my_checkNetworkStatusCallback callback) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        Map<String, String> result = new HashMap<String, String>();
        result.put("code", network != null && network.isConnected() ? "0" : "-1");
        callback.callback(result);
    }

    private static Map<String, String> newLogin(Context context) {
        LoginInfoModel model = new LoginInfoModel();
        model.setUserid(String.valueOf(100000 + ++logins));
        model.setTicket("T" + UUID.randomUUID().toString().replace("-", ""));
        setLoginInfo(context, model);
        Map<String, String> data = new HashMap<String, String>();
        data.put("ticket", model.getTicket());
        data.put("userid", model.getUserid());
        return data;
    }

    public static void my_loginView(Activity activity, LoginCallback callback, boolean fullScreen, boolean portrait) {
        callback.callback(0, "登录成功", newLogin(activity));
    }

    public static void my_guestLoginWithPay(Activity activity, my_guestLoginCallback callback) {
        Map<String, String> data = newLogin(activity);
        data.put("code", "0");
        callback.callback(data);
    }

    public static void my_guestUpgradeView(Activity activity, LoginCallback callback, boolean fullScreen, boolean portrait) {
        callback.callback(0, "升级成功", newLogin(activity));
    }

    public static void my_activateView(Activity activity, my_activateCodeCallback callback, boolean fullScreen,
                                       boolean landscape) {
        callback.callback(0, new HashMap<String, String>());
    }

    public static void setLoginInfo(Context context, LoginInfoModel model) {
        loginInfo = model;
    }

    public static LoginInfoModel getLoginInfo(Context context) {
        return loginInfo;
    }

    public static String getDeviceId(Context context) {
        return IMEIUtil.getDeviceIdAndroidId(context);
    }

    public static void my_getTicket(Activity activity, String appId, String areaId, GetTicketCallback callback) {
        int code = nextTicketResult;
        nextTicketResult = 0;
        Map<String, String> data = new HashMap<String, String>();
        if (code == 0) {
            data.put("ticket", "T" + UUID.randomUUID().toString().replace("-", ""));
        }
        callback.callback(code, code == 0 ? "success" : "ticket refused", data);
    }

    public static void my_setGameArea(Activity activity, String areaId) {
        set("GameArea", areaId);
    }

    public static void my_setGameArea(Activity activity, String areaId, String groupId) {
        set("GameArea", areaId + "/" + groupId);
    }

    public static void my_logout(Activity activity, LogoutCallback callback) {
        loginInfo = null;
        callback.callback(0, "注销成功", new HashMap<String, String>());
    }

    private static void payResult(PayCallback callback, String orderId) {
        int code = nextPayResult;
        nextPayResult = PAY_FAILED;
        Map<String, String> data = new HashMap<String, String>();
        data.put("orderId", orderId);
        callback.callback(code, code == 0 ? "支付成功" : "支付失败", data);
    }

    public static void my_payInGameProduct(Activity activity, String orderId, String areaId, String productId,
                                           String extend, PayCallback callback) {
        LogDebugger.println("GamePlus.pay product " + orderId + " " + areaId + " " + productId + " " + extend);
        payResult(callback, orderId);
    }

    public static void my_payInGameMoney(Activity activity, String orderId, String areaId, String itemName,
                                         String money, String extend, PayCallback callback) {
        LogDebugger.println("GamePlus.pay money " + orderId + " " + areaId + " " + itemName + " " + money);
        payResult(callback, orderId);
    }

    public static void my_payCheckOrderStatus(Activity activity, PayCallback callback) {
        payResult(callback, "");
    }

    public static void checkOrderToComplete(Activity activity, PayCallback callback) {
        payResult(callback, "");
    }

    public static void checkOrderStatus(Activity activity, String orderId, boolean landscape,
                                        CheckPayOrderStatusCallback callback) {
        int code = nextPayResult;
        nextPayResult = PAY_FAILED;
        callback.callback(code, code == 0 ? "支付成功" : "支付失败", new HashMap<String, String>());
    }

    public static void my_smsPayInGameProduct(Activity activity, String productId, String itemName, String money,
                                              SmsPayCallback callback) {
        callback.callback(SmsPayCallback.SMSTYPE.FAILED, PAY_FAILED, "支付失败", new HashMap<String, String>());
    }

    public static void my_smsPayExit(Activity activity) {
        LogDebugger.println("GamePlus.my_smsPayExit");
    }

    public static void my_getAreaConfiguration(ConfigurationCallback callback) {
        callback.callback(0, "success", "{\"areas\":[{\"areaId\":\"1\",\"name\":\"area 1\"}]}");
    }

    public static void my_getProductConfiguration(ConfigurationCallback callback) {
        callback.callback(0, "success", "{\"products\":[{\"productId\":\"p1\",\"price\":\"6\"}]}");
    }
}
