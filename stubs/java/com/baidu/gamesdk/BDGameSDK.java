/*
 * Stand-in for the Baidu game SDK, a sign-in and billing service that is not rebuilt. init and login
 * answer 0 (login makes a uid and token); pay answers unpaid (-30) unless a test's own call has set
 * the next result; likewise a test may set the next login result and fire the account-switch and
 * session-invalid listeners. gameExit shows a plain exit confirmation; the float view, announcements,
 * onResume and onPause show nothing.
 */
package com.baidu.gamesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.baidu.platformsdk.PayOrderInfo;

import java.util.UUID;

public class BDGameSDK {
    private static final String TAG = "BDGameSDK";
    private static final int PAY_FAILED = -30;
    private static int sNextLoginResult = 0;
    private static int sNextPayResult = PAY_FAILED;
    private static int sLogins = 0;
    private static String sUid;
    private static String sToken;
    private static IResponse<Void> sSwitchListener;
    private static IResponse<Void> sSessionInvalidListener;

    public static void init(Activity activity, BDGameSDKSetting setting, IResponse<Void> response) {
        Log.d(TAG, "init " + setting);
        response.onResponse(0, "init success", null);
    }

    public static void login(Activity activity, IResponse<Void> response) {
        int result = sNextLoginResult;
        sNextLoginResult = 0;
        if (result == 0) {
            sUid = String.valueOf(10000 + ++sLogins);
            sToken = UUID.randomUUID().toString();
            response.onResponse(0, "login success", null);
        } else {
            response.onResponse(result, "login failed", null);
        }
    }

    public static String getLoginUid() {
        return sUid;
    }

    public static String getLoginAccessToken() {
        return sToken;
    }

    public static void logout() {
        sUid = null;
        sToken = null;
    }

    public static void pay(Activity activity, PayOrderInfo order, String callbackUrl, IResponse<PayOrderInfo> response) {
        Log.d(TAG, "pay " + order);
        int result = sNextPayResult;
        sNextPayResult = PAY_FAILED;
        response.onResponse(result, result == 0 ? "pay success" : "pay failed", order);
    }

    public static void gameExit(Activity activity, final OnGameExitListener listener) {
        new AlertDialog.Builder(activity).setMessage("Exit the game?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onGameExit();
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }

    public static void setSuspendWindowChangeAccountListener(Activity activity, IResponse<Void> listener) {
        sSwitchListener = listener;
    }

    public static void setSessionInvalidListener(IResponse<Void> listener) {
        sSessionInvalidListener = listener;
    }

    public static void showFloatView(Activity activity) {
    }

    public static void closeFloatView(Activity activity) {
    }

    public static void getAnnouncementInfo(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    /** A test's own call: the next login answers this code. */
    public static void setNextLoginResult(int result) {
        sNextLoginResult = result;
    }

    /** A test's own call: the next pay answers this code (0 is paid). */
    public static void setNextPayResult(int result) {
        sNextPayResult = result;
    }

    /** A test's own call: the user switches account from the float window; 0 logs a new account in. */
    public static void fireAccountSwitch(int result) {
        if (result == 0) {
            sUid = String.valueOf(10000 + ++sLogins);
            sToken = UUID.randomUUID().toString();
        }
        sSwitchListener.onResponse(result, result == 0 ? "switch success" : "switch failed", null);
    }

    /** A test's own call: the session expires. */
    public static void fireSessionInvalid() {
        sSessionInvalidListener.onResponse(0, "session invalid", null);
    }
}
