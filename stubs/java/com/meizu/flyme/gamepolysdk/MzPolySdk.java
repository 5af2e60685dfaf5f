/*
 * Stand-in for the poly SDK core, a sign-in and billing aggregator that is not rebuilt. init creates
 * the one channel implementation the project has (MzPolySdkBaiduImpl$Proxy); the poly server's
 * answers are made here: a login gives a PolyUserInfo made from the channel's uid and token, an
 * order is made from the BuyInfo (code 200 unless a test's own call sets the next answer), and the
 * upgrade check finds no update.
 */
package com.meizu.flyme.gamepolysdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.meizu.flyme.gamepolysdk.assist.UpdateAssist;
import com.meizu.flyme.gamepolysdk.dataitem.BuyInfo;
import com.meizu.flyme.gamepolysdk.dataitem.ChannelInfo;
import com.meizu.flyme.gamepolysdk.dataitem.GameRole;
import com.meizu.flyme.gamepolysdk.dataitem.PolyUserInfo;

public abstract class MzPolySdk<T extends ChannelInfo> {
    private static final String TAG = "MzPolySdk";
    private static final String CHANNEL_IMPL = "com.meizu.flyme.gamepolysdk.baidu.MzPolySdkBaiduImpl$Proxy";
    private static MzPolySdk<?> sInstance;
    private static int sNextOrderCode = 200;
    private static String sNextOrderMessage = "ok";

    protected T mChannelInfo;
    protected String mPolyAppId;
    protected UpdateAssist mUpdateAssist;
    protected GameRole mGameRole;
    protected PolyUserInfo mPolyUserInfo;
    protected LoginCallback mPolyLoginCallback;

    public interface InitCallback {
        void onInited();
    }

    public interface LoginCallback {
        void onLoginSuccess(PolyUserInfo info);

        void onLoginError(int retCode, String msg);

        void onLogoutSuccess();

        void onLogoutError(int retCode, String msg);

        void onSwitchAccountSuccess(PolyUserInfo info);
    }

    public interface PayCallback {
        void onPayed(BuyInfo info);

        void onError(int retCode, String msg);
    }

    public interface DestoryCallback {
        void onDestory(boolean isExit);
    }

    public interface ExtCallBack {
        void onSuccess(String result);

        void onError(boolean failed, String msg);
    }

    public enum Action { CREATE, LOGIN, UPGRADE }

    public interface PolySdkInterface {
        void checkUpgrade(Activity activity);

        void login(Activity activity, LoginCallback callback);

        void logout(Activity activity);

        void pay(Activity activity, BuyInfo buyInfo, PayCallback callback);

        void onActivityBackPress(Activity activity);

        void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

        void onActivityRestart(Activity activity);

        void onActivityStart(Activity activity);

        void onActivityNewIntent(Intent intent);

        void onActivityResume(Activity activity);

        void onActivityPause(Activity activity);

        void onActivityStop(Activity activity);

        void onActivityDestory(Activity activity);

        void setGameRoleData(GameRole gameRoleData, Activity activity);

        void setGameRoleData(GameRole gameRoleData, Activity activity, Action action);

        void callChannelFunction(Activity activity, int funcType);

        void callChannelFunction(Activity activity, String prop, int funcType, ExtCallBack extCallBack);

        boolean isChannelFunctionSupported(int funcType);

        void onActivityConfigurationChanged(Configuration newConfig);
    }

    public static void init(Activity activity, String appId, String appKey, String signKey, InitCallback callback) {
        try {
            sInstance = (MzPolySdk<?>) Class.forName(CHANNEL_IMPL).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no channel implementation", e);
        }
        sInstance.mPolyAppId = appId;
        Log.d(TAG, "init " + appId);
        sInstance.innerInit(activity, callback);
    }

    public static PolySdkInterface getPolySdkInterface() {
        return (PolySdkInterface) sInstance;
    }

    public static void destory(Activity activity, DestoryCallback callback) {
        sInstance.innerDestory(activity, callback);
    }

    /** A test's own call: the poly server answers the next order with this code and message. */
    public static void setNextOrderAnswer(int code, String message) {
        sNextOrderCode = code;
        sNextOrderMessage = message;
    }

    protected abstract void innerInit(Activity activity, InitCallback callback);

    protected abstract void innerDestory(Activity activity, DestoryCallback callback);

    protected abstract void respPolyCreateOrder(Activity activity, BuyInfo buyInfo, String result, PayCallback callback);

    protected void reqPolyServLogin(Activity activity, T channelInfo, LoginCallback callback, boolean isSwitch) {
        PolyUserInfo info = new PolyUserInfo();
        info.polyUid = channelInfo.channelId + "_" + channelInfo.channelUid;
        info.polyToken = channelInfo.channelToken;
        info.userName = "user" + channelInfo.channelUid;
        info.extInfo.put("channelId", channelInfo.channelId);
        mPolyUserInfo = info;
        if (isSwitch) {
            callback.onSwitchAccountSuccess(info);
        } else {
            callback.onLoginSuccess(info);
        }
    }

    protected void reqPolyCreateOrder(Activity activity, BuyInfo buyInfo, PayCallback callback) {
        JSONObject answer = new JSONObject();
        answer.put("code", sNextOrderCode);
        answer.put("message", sNextOrderMessage);
        sNextOrderCode = 200;
        sNextOrderMessage = "ok";
        JSONObject value = new JSONObject();
        value.put("cooperatorOrderSerial", buyInfo.orderId);
        value.put("productName", buyInfo.productName);
        int cents;
        try {
            cents = (int) Math.round(Double.parseDouble(buyInfo.totalPrice) * 100);
        } catch (RuntimeException e) {
            cents = 0;
        }
        value.put("totalPriceCent", cents);
        value.put("ratio", 1);
        value.put("extInfo", buyInfo.extendParam);
        answer.put("value", value);
        respPolyCreateOrder(activity, buyInfo, answer.toJSONString(), callback);
    }

    protected void reqPolyServUpgrade(Activity activity) {
        Log.d(TAG, "upgrade check: no update");
    }
}
