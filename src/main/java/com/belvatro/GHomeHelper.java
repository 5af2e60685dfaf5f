/*
 * Bridges the GHome SDK to native game code. Each static method forwards a request to
 * GHome.getInstance() with the current Cocos2d-x activity. Each SDK result is handed to a native
 * method on the lazily created singleton. The callback registered in initialize also receives
 * later account events, so forced logout and account changes arrive through that listener. Results
 * move one way only, from SDK to anonymous callback to native method, and the Java side keeps no
 * state beyond the singleton.
 */
package com.belvatro;

import com.quararex.ghome.sdk.GHome;
import com.quararex.ghome.sdk.common.Constants;
import com.quararex.ghome.sdk.common.IGHomeApi;

import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GHomeHelper {
    public static final boolean GHomeEnabled = false;

    private static GHomeHelper _instance = null;

    /**
     * Creates the instance on the first call and returns the same one afterwards. The native
     * callbacks are instance methods, so every SDK result is routed through this object.
     */
    public static GHomeHelper getInstance() {
        if (_instance == null) {
            _instance = new GHomeHelper();
        }

        return _instance;
    }

    /**
     * Casts the current Cocos2d-x context, so a context that is not a Cocos2dxActivity throws
     * ClassCastException.
     */
    public static Cocos2dxActivity getActivity() {
        return ((Cocos2dxActivity) Cocos2dxActivity.getContext());
    }

    public static void initialize(final String appid) {
        GHome.getInstance().initialize(GHomeHelper.getActivity(), appid, new IGHomeApi.Callback() {

            @Override
            public void callback(final int code, final String msg, final Map<String, String> data) {
                // Code 0 reports a successful init. This check is separate from the chain below,
                // which handles account events the SDK sends through the same callback.
                if (code == 0) {
                    GHomeHelper.getInstance().onInitCallBack(code, msg);
                }
                // Both logout events lead to the same native forceLogout. An account change
                // forwards the ticket and user id taken from the data map.
                if(code == Constants.EVENT_ACCOUNT_LOGOUT){
                    GHomeHelper.getInstance().forceLogout();
                } else if (code == Constants.EVENT_ACCOUNT_CHANGED) {
                    GHomeHelper.getInstance().onAccountChange(code, msg, data.get("ticket"), data.get("userid"));
                } else if(code == Constants.EVENT_ACCOUNT_LOGOUT_ONLY) {
                    GHomeHelper.getInstance().forceLogout();
                }
            }
        });
    }

    public static void loginArea(String ticket) {
        GHome.getInstance().loginArea(GHomeHelper.getActivity(),ticket);
    }

    public static void login() {
        GHome.getInstance().login(GHomeHelper.getActivity(), new IGHomeApi.Callback() {

            @Override
            public void callback(final int code, final String msg, final Map<String, String> data) {
                // Only success is forwarded, so any nonzero code produces no native call.
                if (code == 0) {
                    GHomeHelper.getInstance().onLogined(code, msg, data.get("ticket"), data.get("userid"));

                }
            }
        });
    }

    public static void logout() {
        GHome.getInstance().logout(GHomeHelper.getActivity(), new IGHomeApi.Callback() {

            @Override
            public void callback(final int code, final String msg,  final Map<String, String> data) {
                // Logout forwards every result code, success or not.
                GHomeHelper.getInstance().onLogouted(code, msg);
            }
        });
    }

    public static void pay(String body, String name, String fee, String callbackInfo) {
        // The arguments are passed in a different order from this method's own: fee, name, body,
        // then callbackInfo.
        GHome.getInstance().pay(GHomeHelper.getActivity(), fee, name, body, callbackInfo, new IGHomeApi.Callback() {

            @Override
            public void callback(final int code, final String msg,  final Map<String, String> data) {
                // The third native argument is always an empty string, so the payment's
                // callbackInfo is not echoed back.
                GHomeHelper.getInstance().onPayed(code, msg, "");

            }
        });
    }

    public static void showFloatIcon(boolean show) {
        GHome.getInstance().showFloatIcon(GHomeHelper.getActivity(), show, 999);
    }

    public static void getTicket(String appId, String appKey) {
        GHome.getInstance().getTicket(GHomeHelper.getActivity(), appId, appKey,new IGHomeApi.Callback() {

            @Override
            public void callback(final int code, final String msg,  final Map<String, String> data) {
                // Every result reaches onGetTicket. Only code 0 carries the ticket from data;
                // other codes send an empty string with their nonzero code.
                switch (code) {
                    case 0:
                        GHomeHelper.getInstance().onGetTicket(code, msg, data.get("ticket"));
                        break;
                    default:
                        GHomeHelper.getInstance().onGetTicket(code, msg, "");
                        break;
                }
            }
        });
    }

    /**
     * Implemented in native code. They run on whichever thread the SDK invokes the callback from,
     * since no thread switch is made here.
     */
    private native void onInitCallBack(int code, String msg);
    private native void onGetTicket(int code, String msg, String ticket);

    private native void onAccountChange(int code, String msg, String ticket, String userId);
    private native void onLogined(int code, String msg, String ticket, String userId);
    private native void onLogouted(int code, String msg);
    private native void onPayed(int code, String msg, String callbackinfo);
    private native void forceLogout();
}
