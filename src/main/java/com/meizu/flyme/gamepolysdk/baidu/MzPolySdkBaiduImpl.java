/*
 * Connects the Baidu game SDK to the poly platform. innerInit loads channel_info.json into a
 * BaiduChannelInfo, starts an upgrade check and initialises the SDK with an orientation taken from
 * the activity. login signs into Baidu, stores the channel token and uid in the shared
 * mChannelInfo, and sends them to the poly server. pay records stats and requests a poly order,
 * and respPolyCreateOrder turns the server's reply into a Baidu PayOrderInfo. Init must run first,
 * because every other path reads mChannelInfo, and pay needs a prior login to supply the channel
 * uid.
 */
package com.meizu.flyme.gamepolysdk.baidu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.gamesdk.ActivityAnalytics;
import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.BDGameSDKSetting;
import com.baidu.gamesdk.IResponse;
import com.baidu.gamesdk.OnGameExitListener;
import com.baidu.platformsdk.PayOrderInfo;
import com.meizu.flyme.gamepolysdk.MzPolySdk;
import com.meizu.flyme.gamepolysdk.assist.UpdateAssist;
import com.meizu.flyme.gamepolysdk.assist.UsageStatsAssist;
import com.meizu.flyme.gamepolysdk.dataitem.BuyInfo;
import com.meizu.flyme.gamepolysdk.dataitem.GameRole;
import com.meizu.flyme.gamepolysdk.update.component.MzUpdateComponentTracker;
import com.meizu.flyme.gamepolysdk.util.ChannelUtil;
import com.meizu.flyme.gamepolysdk.util.FileUtils;

/**
 * 百度渠道与魅族poly平台对接
 */

public class MzPolySdkBaiduImpl extends MzPolySdk<BaiduChannelInfo> implements MzPolySdk.PolySdkInterface {
    private ActivityAnalytics mActivityAnalytics;
    /**
     * Resolved from the runtime class, so a MzPolySdkBaiduImpl$Proxy instance reports that simple
     * name instead of this class's.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * These four keys name fields of the "value" object in the poly server's create-order reply,
     * which respPolyCreateOrder reads.
     */
    public static final String KEY_COOPERATOR_ORDER_SERIAL = "cooperatorOrderSerial";
    public static final String KEY_TOTAL_PRICE_CENT = "totalPriceCent";
    public static final String KEY_RATIO = "ratio";
    public static final String KEY_EXTINFO = "extInfo";
    // 初始化百度渠道信息
    private void initChannelInfo(Context context) {
        mChannelInfo = new BaiduChannelInfo();
        String channelInfo = FileUtils.getAssetsString(context, "channel_info.json");
        JSONObject object = JSON.parseObject(channelInfo);
        mChannelInfo.channelId = object.getString("channel_id");
        mChannelInfo.channelAppId = object.getString("channel_app_id");
        mChannelInfo.secretKey = ChannelUtil.getOperatedChannelInfo(object.getString("secret_key"));
        mChannelInfo.appKey = ChannelUtil.getOperatedChannelInfo(object.getString("app_key"));

    }

    @Override
    protected void innerInit(final Activity activity, final InitCallback callback){

        // Must run first, because the UpdateAssist constructor and the SDK settings below both
        // read mChannelInfo.
        initChannelInfo(activity);
        mUpdateAssist = new UpdateAssist(activity, null, mChannelInfo.channelId, mPolyAppId);
        checkUpgrade(activity);
        BDGameSDKSetting sdkSetting = new BDGameSDKSetting();
        // channel_app_id is stored as a string but must parse as an int; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException before BDGameSDK.init is reached.
        sdkSetting.setAppID(Integer.parseInt(mChannelInfo.channelAppId));
        sdkSetting.setAppKey(mChannelInfo.appKey);
        sdkSetting.setDomain(BDGameSDKSetting.Domain.RELEASE);
        // Only ORIENTATION_PORTRAIT selects PORTRAIT. Landscape, and also ORIENTATION_UNDEFINED
        // (0), fall through to LANDSCAPE.
        final int ori = activity.getResources().getConfiguration().orientation;
        Log.e("poly", "orientation"+ori);
        if (ori == Configuration.ORIENTATION_PORTRAIT) {
            sdkSetting.setOrientation(BDGameSDKSetting.Orientation.PORTRAIT);
        } else {
            sdkSetting.setOrientation(BDGameSDKSetting.Orientation.LANDSCAPE);
        }
        BDGameSDK.init(activity, sdkSetting, new IResponse<Void>() {
            @Override
            public void onResponse(int resultCode, String resultDesc, Void extraData) {
                // Only result 0 calls onInited and then fetches the announcement. Any other code
                // returns without calling the callback, so the caller is never told the init
                // failed.
                switch (resultCode) {
                    case 0:
                        callback.onInited();
                        BDGameSDK.getAnnouncementInfo(activity); // 获取公告
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected void innerDestory(final Activity activity, final DestoryCallback callback){
        // The Baidu exit call is posted to the UI thread, so this method can return before the
        // exit flow finishes.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BDGameSDK.gameExit(activity, new OnGameExitListener() {
                    @Override
                    public void onGameExit() {
                        // The float view is closed and onDestory(true) is reported only when a
                        // callback was supplied; with a null callback, onGameExit does nothing
                        // here.
                        if(callback != null) {
                            BDGameSDK.closeFloatView(activity);
                            callback.onDestory(true);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void respPolyCreateOrder(final Activity activity, final BuyInfo buyInfo, String result, final PayCallback callback) {
        // A reply whose code is not 200 skips the Baidu SDK entirely and reports that code and
        // message through onError.
        JSONObject object = JSON.parseObject(result);
        int httpCode = object.getInteger("code");
        String message = object.getString("message");
        if (httpCode == 200) {
            JSONObject value = object.getJSONObject("value");
            String cooperatorOrderSerial = value.getString(KEY_COOPERATOR_ORDER_SERIAL);
            String productName = value.getString("productName");
            // totalPriceCent is in cents and is passed to setTotalPriceCent unchanged; for
            // example, 600 means 6.00 in the currency's main unit.
            int totalPriceCent = value.getInteger(KEY_TOTAL_PRICE_CENT);
            int ratio = value.getInteger(KEY_RATIO);
            String extInfo = value.getString(KEY_EXTINFO);
            PayOrderInfo payOrderInfo = new PayOrderInfo();
            String debugCallbackUrl = "";
            payOrderInfo.setCooperatorOrderSerial(cooperatorOrderSerial);
            payOrderInfo.setProductName(productName);
            payOrderInfo.setTotalPriceCent(totalPriceCent); // 消费总额，单位为分
            payOrderInfo.setRatio(ratio);
            payOrderInfo.setExtInfo(extInfo); // 自定义参数信息
            // channelUid is set only by a successful login or account switch, so a pay before
            // login sends a null cp uid.
            payOrderInfo.setCpUid(mChannelInfo.channelUid); // 当前登录的渠道用户ID
            BDGameSDK.pay(activity, payOrderInfo, debugCallbackUrl, new IResponse<PayOrderInfo>() {
                @Override
                public void onResponse(int resultCode, String resultDesc, PayOrderInfo extraData) {
                    // Baidu results map as follows: 0 becomes onPayed plus a stats record, -30
                    // becomes error 4001, and -31 or -32 become 4004. Any other code reaches no
                    // callback.
                    switch (resultCode) {
                        case 0:
                            callback.onPayed(buyInfo);
                            String roleId = "";
                            if(mGameRole != null) {
                                roleId = mGameRole.getRoleId();
                            }
                            // productPerPrice is a string parsed with Double.parseDouble, so a
                            // non-numeric price throws here, after onPayed has already fired.
                            // mPolyUserInfo must already be set.
                            UsageStatsAssist.onPay(buyInfo.orderId, buyInfo.productId, buyInfo.productName, Double.parseDouble(buyInfo.productPerPrice), buyInfo.buyCount, buyInfo.totalPrice, UsageStatsAssist.PayType.UNKNOW, mPolyUserInfo.polyUid, true, roleId);
                            break;
                        case -30:
                            callback.onError(4001, resultDesc);
                            break;
                        case -31:
                        case -32:
                            callback.onError(4004, resultDesc);
                            break;
                    }
                }
            });
        } else {
            if(callback != null) {
                callback.onError(httpCode, message);
            }
        }
    }

    @Override
    public void checkUpgrade(Activity activity) {
        super.reqPolyServUpgrade(activity);
    }

    /** 登录百度游戏中心账号 */
    @Override
    public void login(final Activity activity, final LoginCallback callback) {
        // The callback is kept in a field so the account-switch listener and the default error
        // branch below can reach it. A later login call replaces it.
        mPolyLoginCallback = callback;
        UsageStatsAssist.onClickLogin(mPolyAppId);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Registered before the login starts. A switch from the float window refreshes the
                // token and uid and logs into the poly server again, passing true here where the
                // first login passes false.
                BDGameSDK.setSuspendWindowChangeAccountListener(activity, new IResponse<Void>() {
                    @Override
                    public void onResponse(int resultCode, String resultDesc, Void extraData) {
                        switch (resultCode) {
                            case 0:
                                mChannelInfo.channelToken = BDGameSDK.getLoginAccessToken();
                                mChannelInfo.channelUid = BDGameSDK.getLoginUid();
                                reqPolyServLogin(activity, mChannelInfo, mPolyLoginCallback, true);
                                UsageStatsAssist.onChannelLoginSucc(mPolyAppId);
                                isInvalid = true;
                                break;
                            case -20:
                                mPolyLoginCallback.onLoginError(resultCode, resultDesc);
                                UsageStatsAssist.onChannelLoginFail(mPolyAppId, resultDesc);
                                break;
                            case -21:
                                UsageStatsAssist.onChannelLoginFail(mPolyAppId, resultDesc);
                                mPolyLoginCallback.onLoginError(resultCode, resultDesc);
                                break;
                        }
                    }
                });
                BDGameSDK.login(activity, new IResponse<Void>() {
                    /**
                     * 登录百度游戏中心账号
                     */
                    @Override
                    public void onResponse(int resultCode, String resultDesc, Void extraData) {
                        switch (resultCode) {
                            case 0: // 登录成功
                                mChannelInfo.channelToken = BDGameSDK.getLoginAccessToken();
                                mChannelInfo.channelUid = BDGameSDK.getLoginUid();
                                UsageStatsAssist.onChannelLoginSucc(mPolyAppId);
                                reqPolyServLogin(activity, mChannelInfo, mPolyLoginCallback, false);
                                isInvalid = true;
                                // 设置处理session失效的接口实现
                                BDGameSDK.setSessionInvalidListener(new IResponse<Void>() {
                                    @Override
                                    public void onResponse(int resultCode, String resultDesc, Void extraData) {
                                        if (resultCode == 0) {
                                            // session失效，重新登录
                                            login(activity, callback);
                                        }
                                    }
                                });
                                // The float view is shown right after a successful login.
                                // onActivityResume shows it again later only while a token is
                                // held.
                                BDGameSDK.showFloatView(activity);
                                break;
                            case -20:
                                // -20 reports through the callback parameter directly, while the
                                // default branch uses the stored field and checks it for null.
                                // Both are the same object unless login has been called again
                                // since.
                                callback.onLoginError(resultCode, resultDesc);
                                UsageStatsAssist.onChannelLoginFail(mPolyAppId, resultDesc);
                                break;
                            default:
                                if(mPolyLoginCallback != null) {
                                    UsageStatsAssist.onChannelLoginFail(mPolyAppId, resultDesc);
                                    mPolyLoginCallback.onLoginError(resultCode, resultDesc);
                                }
                                break;
                        }
                    }
                });
            }
        });

    }

    @Override
    public void logout(Activity activity){
        // onLogoutSuccess fires right after BDGameSDK.logout returns, with no result awaited.
        // channelToken is cleared, so a resume shows no float view until the next login.
        BDGameSDK.logout();
        mChannelInfo.channelToken = null;

        if(this.mPolyLoginCallback != null) {
            this.mPolyLoginCallback.onLogoutSuccess();
        }
    }

    @Override
    public void pay(final Activity activity, BuyInfo buyInfo, PayCallback callback){
        // Uses an empty role id when no role data has been set yet. mPolyUserInfo must be non-null
        // before pay is called.
        String roleId = mGameRole != null ? mGameRole.getRoleId() : "";
        UsageStatsAssist.onPayStart(mPolyAppId, roleId, mPolyUserInfo.polyUid);
        // Asks the poly server to create the order through the inherited request.
        reqPolyCreateOrder(activity, buyInfo, callback);
    }

    /**
     * Left empty: back press, activity results, restart and new intents are not forwarded to the
     * Baidu SDK.
     */
    @Override
    public void onActivityBackPress(Activity activity) {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onActivityRestart(Activity activity) {

    }

    @Override
    public void onActivityStart(Activity activity){
        // Paired with MzUpdateComponentTracker.onStop in onActivityStop.
        MzUpdateComponentTracker.onStart(activity);
    }

    @Override
    public void onActivityNewIntent(Intent intent) {
    }

    /**
     * Private, and only ever assigned true, so the float-view check in onActivityResume in
     * practice depends on channelToken alone.
     */
    private boolean isInvalid = true;
    @Override
    public void onActivityResume(Activity activity){
        // Always forwarded to the SDK. The float view is added only when the token is non-empty,
        // which holds after a login and before logout clears it.
        BDGameSDK.onResume(activity);
        if(!TextUtils.isEmpty(mChannelInfo.channelToken) && isInvalid) {
            BDGameSDK.showFloatView(activity); // 显示浮窗

        }
    }

    @Override
    public void onActivityPause(Activity activity){
        // Forwarded so the SDK sees each pause that matches the resume above.
        BDGameSDK.onPause(activity);
    }

    @Override
    public void onActivityStop(Activity activity){
        MzUpdateComponentTracker.onStop(activity);
    }

    @Override
    public void onActivityDestory(Activity activity) {
    }

    @Override
    public void setGameRoleData(GameRole gameRoleData, Activity activity) {
        this.mGameRole = gameRoleData;
    }

    @Override
    public void setGameRoleData(GameRole gameRoleData, Activity activity, Action action) {
        // The role is stored before the switch, so an action other than the three cases below is
        // still recorded but sends no stats.
        this.mGameRole = gameRoleData;
        switch (action) {
            case CREATE: // 创建角色
                // getZoneId() + "" converts the zone id to its string form, and the page type name
                // is lowercased before it is sent.
                UsageStatsAssist.onRoleCreate(gameRoleData, mPolyUserInfo.polyUid, gameRoleData.getZoneId() + "", UsageStatsAssist.PageType.PAGE_ROLE_CREATE.toString().toLowerCase());
                break;
            case LOGIN: // 角色登录
                UsageStatsAssist.onRoleLogin(gameRoleData, mPolyUserInfo.polyUid, gameRoleData.getZoneId() + "");
                break;
            case UPGRADE: // 角色升级
                UsageStatsAssist.onRoleUpgrade(gameRoleData, mPolyUserInfo.polyUid);
                break;
        }
    }

    /**
     * Takes no action for any funcType, including 1001, which isChannelFunctionSupported reports
     * as supported.
     */
    @Override
    public void callChannelFunction(Activity activity, int funcType) {
    }

    @Override
    public void callChannelFunction(Activity activity, String prop, int funcType, ExtCallBack extCallBack){}

    @Override
    public boolean isChannelFunctionSupported(int funcType) {
        // Reports support for funcType 1001 only; every other value returns false.
        switch (funcType) {
            case 1001:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onActivityConfigurationChanged(Configuration newConfig) {

    }
}
