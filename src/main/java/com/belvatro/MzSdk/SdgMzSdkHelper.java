/*
 * Bridges the MzPolySdk interface and native game code through a singleton that implements the
 * SDK's login, pay, destroy, init and extension callbacks. Requests from native code enter through
 * static methods that post the SDK call to the UI thread of the activity stored by setActivity.
 * The methods that use that activity throw NullPointerException until it is set. Results come back
 * on SDK callbacks, are flattened to tab-separated key=value strings, and are posted to the
 * Cocos2d-x GL thread before reaching the native methods. Payment and role data arrive in the same
 * format: stringToMap splits it and the decode helpers fill SDK objects, using defaults for absent
 * keys.
 */
package com.belvatro.MzSdk;

import android.util.Log;

import com.meizu.flyme.gamepolysdk.MzPolySdk;
import com.meizu.flyme.gamepolysdk.dataitem.BuyInfo;
import com.meizu.flyme.gamepolysdk.dataitem.GameRole;
import com.meizu.flyme.gamepolysdk.dataitem.PolyUserInfo;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class SdgMzSdkHelper implements MzPolySdk.LoginCallback, MzPolySdk.PayCallback, MzPolySdk.DestoryCallback,
        MzPolySdk.InitCallback, MzPolySdk.ExtCallBack {
    public static final boolean MZ_SDK_ENABLED = true;
    static final String TAG = "SdgMzSdkHelper";
    private static SdgMzSdkHelper _instance = null;
    /**
     * Shared by all static methods and callbacks. It is used both to hop threads and as the
     * Context passed to the SDK.
     */
    private static Cocos2dxActivity _activity = null;

    /**
     * Protected, so instances come from getInstance. That same object is handed to the SDK as the
     * listener for login, pay, destory and one channel-function call.
     */
    protected SdgMzSdkHelper() {

    }

    /**
     * Lazily creates the singleton. The SDK calls back into this instance, and its callbacks then
     * call the native methods on it.
     */
    public static SdgMzSdkHelper getInstance() {
        if (_instance == null) {
            _instance = new SdgMzSdkHelper();
        }

        return _instance;
    }

    public static void setActivity(Cocos2dxActivity activity) {
        _activity = activity;
    }

    // 调用魅族Api，执行登陆
    public static void login() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getInstance() is passed as the login listener, so results come back to this
                // class's LoginCallback methods.
                MzPolySdk.getPolySdkInterface().login(_activity, getInstance());
            }
        });
    }

    public static void logout() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MzPolySdk.getPolySdkInterface().logout(_activity);
            }
        });
    }

    /**
     * Runs on the calling thread, unlike the other SDK calls, and returns the SDK's answer
     * directly.
     */
    public static boolean isChannelFunctionSupported(int functionType) {
        return MzPolySdk.getPolySdkInterface().isChannelFunctionSupported(functionType);
    }

    public static void callChannelFunction() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passes this singleton as the result listener with empty data. onSuccess reads
                // the result as an integer age.
                MzPolySdk.getPolySdkInterface().callChannelFunction(_activity, "", 109, SdgMzSdkHelper.getInstance());
            }
        });
    }

    public static void callChannelFunction(final int funcType) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MzPolySdk.getPolySdkInterface().callChannelFunction(_activity, funcType);
            }
        });
    }

    public static void callChannelFunction(final int funcType, final String data) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passes null as the listener, so results of this overload are not delivered to
                // any callback in this class.
                MzPolySdk.getPolySdkInterface().callChannelFunction(_activity, data, funcType, null);
            }
        });
    }

    // 调用魅族Api，发起支付
    public static void pay(final String buyData) {
        // buyData is the tab-separated key=value text read by decodeBuyInfo, and it is logged
        // before decoding.
        Log.d(TAG, "######BuyInfo######" + buyData);
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Decoding happens here on the UI thread, whereas setGameRoleData decodes on the
                // caller's thread.
                BuyInfo buyInfo = decodeBuyInfo(buyData);
                MzPolySdk.getPolySdkInterface().pay(_activity, buyInfo, getInstance());
            }
        });
    }

    // 上报角色信息
    //@param: rolaData角色信息数据，action动作（0：创建角色， 1：登陆游戏， 2：玩家升级）
    public static void setGameRoleData(String roleData, final int action) {
        Log.d(TAG, "######GameRole######" + roleData);
        final GameRole gameRole = decodeGameRole(roleData);
        // Action codes 0, 1 and 2 map to CREATE, LOGIN and UPGRADE. Any other value keeps CREATE
        // as the default, e.g. 5 is reported as CREATE.
        MzPolySdk.Action tempAction = MzPolySdk.Action.CREATE;
        switch (action) {
            case 0:
                tempAction = MzPolySdk.Action.CREATE;
                break;
            case 1:
                tempAction = MzPolySdk.Action.LOGIN;
                break;
            case 2:
                tempAction = MzPolySdk.Action.UPGRADE;
                break;
        }
        // The runnable needs an effectively final copy, as tempAction is reassigned in the switch.
        final MzPolySdk.Action finalAction = tempAction;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MzPolySdk.getPolySdkInterface().setGameRoleData(gameRole, _activity, finalAction);
            }
        });
    }

    /**
     * Splits on tab, trims each entry, and drops entries that are empty, lack an '=' or start with
     * one. The key is the text before the first '=' and the value is the rest, so values may
     * contain '='. Later duplicates overwrite earlier ones. Example: "a=1\t b=x=y \t=z" gives
     * {a=1, b=x=y}. data must be non-null.
     */
    public static HashMap<String, String> stringToMap (String data)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        String[] arry = data.split("\t");
        for (int ix=0; ix < arry.length; ix++) {
            if (arry[ix] != null) {
                String tmp = arry[ix].trim();
                if (tmp.length() == 0) {
                    continue;
                }
                int idx = tmp.indexOf("=");
                if (idx > 0) {
                    map.put(tmp.substring(0, idx), tmp.substring(idx + 1));
                }
            }
        }
        return map;
    }

    /**
     * Writes each entry as key=value followed by a tab, so any non-empty result ends with a tab.
     * Order follows the HashMap's iteration order, not insertion order.
     */
    private static String mapToString (HashMap<String, String> map)
    {
        String data = "";
        for(Map.Entry<String, String> entry : map.entrySet()) {
            data += entry.getKey() + "=" + entry.getValue();
            data += "\t";
        }
        return data;
    }

    /**
     * Each absent key becomes an empty string, except productPerPrice and totalPrice, which
     * default to "0". Unknown keys are ignored.
     */
    private static BuyInfo decodeBuyInfo(String data) {
        BuyInfo buyInfo = new BuyInfo();
        HashMap<String, String> map = stringToMap(data);
        buyInfo.extendParam = map.containsKey("extendParam") ? map.get("extendParam") : "";
        buyInfo.gameRoleId = map.containsKey("gameRoleId") ? map.get("gameRoleId") : "";
        buyInfo.gameRoleName = map.containsKey("gameRoleName") ? map.get("gameRoleName") : "";
        buyInfo.gameServerId = map.containsKey("gameServerId") ? map.get("gameServerId") : "";
        buyInfo.orderId = map.containsKey("orderId") ? map.get("orderId") : "";
        buyInfo.productBody = map.containsKey("productBody") ? map.get("productBody") : "";
        buyInfo.productDesc = map.containsKey("productDesc") ? map.get("productDesc") : "";
        buyInfo.productId = map.containsKey("productId") ? map.get("productId") : "";
        buyInfo.productName = map.containsKey("productName") ? map.get("productName") : "";
        buyInfo.productPerPrice = map.containsKey("productPerPrice") ? map.get("productPerPrice") : "0";
        buyInfo.productSubject = map.containsKey("productSubject") ? map.get("productSubject") : "";
        buyInfo.totalPrice = map.containsKey("totalPrice") ? map.get("totalPrice") : "0";
        // buyCount is the only field parsed as a number, and missing or non-numeric text gives 0.
        // Only the whole entry is trimmed, so "buyCount= 3" keeps the leading space in its value
        // and also yields 0.
        try {
            buyInfo.buyCount = map.containsKey("buyCount") ? Integer.parseInt(map.get("buyCount")) : 0;
        } catch (NumberFormatException e)
        {
            buyInfo.buyCount = 0;
        }

        return buyInfo;
    }

    /**
     * Uses the same lookup rules as decodeBuyInfo. roleLevel stays text, while zoneId is parsed
     * and falls back to 0 when absent or not an integer.
     */
    private static GameRole decodeGameRole(String data) {
        GameRole role = new GameRole();
        HashMap<String, String> map = stringToMap(data);
        role.setRoleId(map.containsKey("roleId") ? map.get("roleId") : "");
        role.setRoleName(map.containsKey("roleName") ? map.get("roleName") : "");
        role.setRoleLevel(map.containsKey("roleLevel") ? map.get("roleLevel") : "");
        role.setRoleClass(map.containsKey("roleClass") ? map.get("roleClass") : "");
        role.setRoleParty(map.containsKey("roleParty") ? map.get("roleParty") : "");
        role.setZoneName(map.containsKey("zoneName") ? map.get("zoneName") : "");
        try {
            role.setZoneId(map.containsKey("zoneId") ? Integer.parseInt(map.get("zoneId")) : 0);
        } catch (NumberFormatException e) {
            role.setZoneId(0);
        }

        return role;
    }

    /**
     * Emits the same keys decodeBuyInfo reads, tab-separated with no trailing tab. Decoding the
     * output restores the fields as long as no value contains a tab or ends in whitespace.
     */
    private static String encodeBuyInfo(BuyInfo buyInfo) {
        String data = "";
        data += "extendParam=" + buyInfo.extendParam + "\t";
        data += "gameRoleId=" + buyInfo.gameRoleId + "\t";
        data += "gameRoleName=" + buyInfo.gameRoleName + "\t";
        data += "gameServerId=" + buyInfo.gameServerId + "\t";
        data += "orderId=" + buyInfo.orderId + "\t";
        data += "productBody=" + buyInfo.productBody + "\t";
        data += "productDesc=" + buyInfo.productDesc + "\t";
        data += "productId=" + buyInfo.productId + "\t";
        data += "productName=" + buyInfo.productName + "\t";
        data += "productPerPrice=" + buyInfo.productPerPrice + "\t";
        data += "productSubject=" + buyInfo.productSubject + "\t";
        data += "totalPrice=" + buyInfo.totalPrice + "\t";
        data += "buyCount=" + buyInfo.buyCount;

        return data;
    }

    /**
     * Puts the extInfo pairs first and then polyUid, polyToken and userName. When the string is
     * parsed by stringToMap, later keys win, so an extInfo key with one of those names is
     * overridden.
     */
    private static String encodePolyUserInfo(PolyUserInfo info) {
        String data = mapToString(info.extInfo);
        if (!data.equals("")) {
            data += "\t";
        }
        data += "polyUid=" + info.polyUid + "\t";
        data += "polyToken=" + info.polyToken + "\t";
        data += "userName=" + info.userName;

        return data;
    }

    /**
     * Ends the SDK session. The outcome arrives at onDestory, which may end the process.
     */
    public static void destory() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MzPolySdk.destory(_activity, getInstance());
            }
        });
    }

    //登陆回调
    // *cocos2d-x函数命名规范：Java_包名+类名+函数名
    //魅族登陆结果回调---------------------------------
    @Override
    public void onLoginSuccess(PolyUserInfo info) {
        Log.d(TAG, "onLoginSuccess");
        // Encoding is done before the thread hop, so the runnable captures only the final string.
        final String data = encodePolyUserInfo(info);
        // The native callbacks are posted to the GL thread rather than called directly. Success
        // always reports code 0 with the encoded user info as the message.
        _activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onLoginCallBack(true, 0, data);
            }
        });
    }

    @Override
    public void onLoginError(final int retCode, final String msg) {
        Log.d(TAG, "onLoginError");
        _activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // On failure the SDK's code and message are passed through in place of user data.
                onLoginCallBack(false, retCode, msg);
            }
        });
    }

     @Override
    public void onLogoutSuccess() {
        Log.d(TAG, "onLogoutSuccess");
         // Logout success carries no data: code 0 and an empty message.
         _activity.runOnGLThread(new Runnable() {
             @Override
             public void run() {
                 onLogoutCallBack(true, 0, "");
             }
         });
    }

    @Override
    public void onLogoutError(final int retCode, final String msg) {
        Log.d(TAG, "onLogoutError");
        _activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onLogoutCallBack(false, retCode, msg);
            }
        });
    }
    //--------------------------------------------------------

    @Override
    public void onSwitchAccountSuccess(PolyUserInfo info) {
        Log.d(TAG, "onSwitchAccountSuccess");
        // Account switching reuses the login encoding but has its own native callback that takes
        // only the data.
        final String data = encodePolyUserInfo(info);
        _activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onSwitchAccountCallBack(data);
            }
        });
    }

    @Override
    public void onPayed(BuyInfo info) {
        Log.d(TAG, "onPayed");
        // The paid BuyInfo is re-encoded in the same key=value form used for the request.
        final String data = encodeBuyInfo(info);
        _activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onPayedCallBack(true, 0, data);
            }
        });
    }

    @Override
    public void onError(final int retCode, final String msg) {
        Log.d(TAG, "onPayedError");
        _activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onPayedCallBack(false, retCode, msg);
            }
        });
    }

    @Override
    public void onDestory(boolean isExit) {
        Log.d(TAG, "onDestory");
        // Only an exit request finishes the activity and then terminates the whole process with
        // status 0. Otherwise nothing happens and the native side is not notified.
        if (isExit) {
            _activity.finish();
            System.exit(0);
        }
    }

    @Override
    public void onInited() {
        Log.d(TAG, "onInit");
        // Init completion carries no data to native code.
        _activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onInitCallBack();
            }
        });
    }

    @Override
    public void onSuccess(String s) {
        Log.d(TAG, "ExtCallBack onSuccess");
        try {
            // The result string is read as an integer age. "18" reports (true, 18), while text
            // such as "abc" fails parsing and reports (false, 0).
            final int age = Integer.parseInt(s);
            _activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onCheckUserAgeCallBack(true, age);
                }
            });
        }catch (Exception e) {
            _activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onCheckUserAgeCallBack(false, 0);
                }
            });
        }
    }

    @Override
    public void onError(boolean b, String s) {
        Log.d(TAG, "ExtCallBack onError");
        // Any extension failure reports (false, 0), and the flag and message from the SDK are
        // dropped.
        _activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onCheckUserAgeCallBack(false, 0);
            }
        });
    }


    /**
     * Implemented in native code. Every call to them in this class is made from a runnable on the
     * GL thread.
     */
    private native void onLoginCallBack(boolean success, int retCode, String message);
    private native void onLogoutCallBack(boolean success, int retCode, String message);
    private native void onPayedCallBack(boolean success, int retCode, String message);
    private native void onInitCallBack();
    private native void onCheckUserAgeCallBack(boolean success, int age);
    private native void onSwitchAccountCallBack(String data);
}
