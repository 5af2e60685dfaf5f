/*
 * Adapts the GamePlus SDK to the GHomeApiBase interface for one channel, forwarding each call to
 * GamePlus and turning its callbacks into doCallback reports. initialize fetches the app
 * configuration for market code A1, copies its switches into GamePlus and Assembly, and only then
 * sets the static initFlag. login refuses to run until that flag is set, and destroy clears it so
 * initialize can run the setup again. The static flags hasLoginView, isFullScreen and isPortrait
 * are shared by the login, guest-upgrade and global callbacks, and most SDK calls are posted to
 * the Activity's UI thread.
 */
package com.quararex.ghome.sdk;

import android.app.Activity;
import android.content.Intent;

import com.nornetia.gameplus.GamePlus;
import com.nornetia.gameplus.callback.ConfigurationCallback;
import com.nornetia.gameplus.callback.GlobalCallback;
import com.nornetia.gameplus.callback.LoginCallback;
import com.nornetia.gameplus.callback.LogoutCallback;
import com.nornetia.gameplus.callback.PayCallback;
import com.nornetia.gameplus.config.Assembly;
import com.nornetia.gameplus.log.LogDebugger;
import com.nornetia.gameplus.util.AgreementUtil;
import com.nornetia.gameplus.util.ErrorCodeUtil;
import com.quararex.ghome.sdk.common.Constants;
import com.quararex.ghome.sdk.common.GHomeApiBase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class GHome extends GHomeApiBase
{
    /**
     * Market code sent with both the configuration request and the error-code request, and
     * returned by getChannelCode.
     */
    private static final String CHANNEL_MARKET_CODE = "A1";
    /**
     * Singleton created on the first getInstance call and kept for the life of the process.
     */
    private static GHome instance = null;
    /**
     * Set true only after the configuration callback has applied its settings; login checks it and
     * destroy resets it.
     */
    private static boolean initFlag = false;
    private static boolean isFullScreen = false;
    /**
     * Taken from the configuration's orientation value and passed to each GamePlus view call as
     * the portrait flag.
     */
    private static boolean isPortrait = false;
    public static boolean isThirdLogin = false;//是否是第三方登陆
    private static boolean hasLoginView = false;// 防止用户用多个线程不停调用loginview
    /**
     * Activity and callback of the most recent login call, kept so that onNewIntent can replay
     * that login after a third-party login returns.
     */
    private Activity act;
    private Callback loginCallback;
    /**
     * Lazily creates the single instance; every call after the first returns the same object.
     */
    public static GHome getInstance()
    {
        if (instance == null)
            instance = new GHome();
        return instance;
    }

    /* (non-Javadoc)
     * @see com.quararex.ghome.sdk.common.GHomeApiBase#destroy(android.app.Activity)
     */
    @Override
    public void destroy(Activity activity)
    {
        // Only initFlag is cleared, on the UI thread; hasLoginView and the saved login state stay
        // as they were, and the next initialize call runs the full configuration fetch instead of
        // returning early.
        LogDebugger.println("GHome.destroy()");
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                initFlag = false;
                LogDebugger.println("GHome.destroy() -> end");
            }
        });
    }

    /* (non-Javadoc)
     * @see com.quararex.ghome.sdk.common.GHomeApiBase#doExtend(android.app.Activity, int, java.util.Map, com.quararex.ghome.sdk.common.IGHomeApi.Callback)
     */
    @Override
    public void doExtend(final Activity activity, int command, Map<String, String> params, Callback callback)
    {
        LogDebugger.println("GHome.doExtend() ->command=" + command + " params=" + params);
        // The base class sees the command first with a null callback, so every reply to the caller
        // comes from the branches below.
        super.doExtend(activity, command, params, null);
        // The echo map carries the command as a string: command 1006 gives
        // doExtendRequestCommand="1006". The null-params error sends a fresh empty map instead.
        final Map<String, String> result = new HashMap<String, String>();
        result.put("doExtendRequestCommand", String.valueOf(command));
        // 设置渠道码
        if (command == 1006)
        {
            if (params == null)
            {
                doCallback(activity, callback, Constants.ERROR_PARAMS_ERROR,
                ErrorCodeUtil.getMessageByErrorCode("-10869612","参数错误"),
                        new HashMap<String, String>());
            }
            else
            {
                // A params map without marketCode passes null through to setMarketCode, and
                // success is still reported.
                GamePlus.setMarketCode(params.get("marketCode"));
                doCallback(activity, callback, Constants.ERROR_CODE_SUCCESS,
                        ErrorCodeUtil.getMessageByErrorCode("0","操作成功"), result);
            }
        }
        // 游客升级界面
        else if (command == 1009)
        {
            // Opens the guest upgrade view with the portrait flag from the configuration; the
            // callback may arrive after doExtend has returned.
            GamePlus.my_guestUpgradeView(activity,
                new LoginCallback()
                {
                    @SuppressWarnings("unchecked")
                    public void callback(int code, String message, Map<String, String> result)
                    {
                        System.out.println("MyLoginCallback code " + code);
                        if (code == 0)
                        {
                            // A success code with a null result map reports nothing, so the
                            // caller's callback is not invoked in that case.
                            if (result == null)
                                return;
                            doCallback(activity, callback, Constants.ERROR_CODE_SUCCESS,
                                    ErrorCodeUtil.getMessageByErrorCode("0","升级成功"), result);
                        }
                        else
                            doCallback(activity, callback, code, ErrorCodeUtil
                                    .getMessageByErrorCode(String.valueOf(code), message), result);
                    }

                }, isFullScreen, isPortrait);
        }
        else
        {
            // Any command other than 1006 and 1009 lands here and gets the command echo map with
            // the not-supported code.
            doCallback(activity, callback, Constants.ERROR_OPERATION_NOT_SUPPORTED,
            ErrorCodeUtil.getMessageByErrorCode("-10869613","暂不支持"),
                    result);
        }
    }
    @Override
    public String getChannelCode()
    {
        return CHANNEL_MARKET_CODE;
    }
    /* (non-Javadoc)
     * @see com.quararex.ghome.sdk.common.GHomeApiBase#initialize(android.app.Activity, java.lang.String, com.quararex.ghome.sdk.common.IGHomeApi.Callback)
     */
    @Override
    public void initialize(final Activity activity, final String gameId, final Callback callback)
    {
        LogDebugger.println("GHome.initialize() -> gameId=" + gameId);
        // The whole setup is posted to the UI thread, so initialize returns before any result is
        // reported.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // 防止用户多次执行init方法
                if (initFlag)
                {
                    // A repeat call after a successful setup reports code 0 with an empty message
                    // at once and fetches nothing.
                    doCallback(activity, callback, 0, "", new HashMap<String, String>());
                    return;
                }
                // This catch covers exceptions thrown while starting the setup; parse errors
                // inside the configuration callback are handled by that callback's own catch.
                try
                {
                    GamePlus.setSdkVersion("3.5.0.3");
                    GamePlus.my_initGame(activity, gameId);
                    // The configuration arrives as a JSON string in this callback, and everything
                    // after it, including setting initFlag, happens only here.
                    GamePlus.my_getAppConfiguration(activity, CHANNEL_MARKET_CODE,
                            new ConfigurationCallback()
                            {
                                public void callback(int code, String message, String data)
                                {
                                    JSONObject json = null;
                                    try
                                    {
                                        LogDebugger.println("GHome.initialize() -> data=" + data);
                                        // Invalid JSON throws here and goes straight to the catch,
                                        // so none of the settings are applied and initFlag stays
                                        // false.
                                        json = new JSONObject(data);
                                        int log_enable = json.optInt("log_enable", 0);
                                        json.optInt("full_screen", 0);
                                        int orientation = json.optInt("orientation", 1);
                                        int guest_enable = json.optInt("guest_enable", 0);
                                        int adBanner_enable = json.optInt("adBanner_enable",0);
                                        int gapp_enable = json.optInt("gapp_enable",0);
                                        // There is no explicit default here, but optInt returns 0
                                        // for an absent key, the same as the other switches.
                                        int aliFastPay_enable = json.optInt("aliFastPay_enable");
                                        int needGetCode = json.optInt("needGetCode",0);
                                        //短信验证码登录开关
                                        int smsLogin_enable = json.optInt("smsLogin_enable",0);
                                        //调试环境开关，切换短信指令前缀
                                        int debug_enable = json.optInt("debug_enable", 0);
										// 是否支持短信验证码登录
                                        int smsCodeLoginEnable = json.optInt("smsCodeLoginEnable", 0);
                                        //帐号APP相关参数
                                        int accountAppLogin_enable = json.optInt("accountAppLogin_enable", 0);
                                        String accountAppPackageName = json.optString("accountAppPackageName", "");
                                        String accountAppDownloadUrl = json.optString("accountAppDownloadUrl", "");
                                        String agreementVersion = json.optString("agreementVersion","1.0.0");
                                        // Full screen stays off whatever the configuration holds;
                                        // portrait is chosen only for orientation 2, so the
                                        // default 1 or any other value keeps landscape.
                                        isFullScreen = false;
                                        isPortrait = (orientation == 2);
                                        GamePlus.setLogEnabled((log_enable == 1));
                                        LogDebugger.print("gameId = " + gameId + " CHANNEL_MARKET_CODE = " + CHANNEL_MARKET_CODE + " data=" + data);
                                        GamePlus.setGuestSubLoginEnable((guest_enable == 1));
                                        GamePlus.setaliFastPay((aliFastPay_enable == 1));
                                        Assembly.smsLogin_enable = smsLogin_enable;
                                        Assembly.smsCodeLoginEnable = smsCodeLoginEnable;
                                        Assembly.showGAPPEnable = gapp_enable;
                                        Assembly.accountAppLogin_enable = accountAppLogin_enable;
                                        Assembly.accountAppPackageName = accountAppPackageName;
                                        Assembly.accountAppDownloadUrl = accountAppDownloadUrl;
                                        Assembly.agreementVersion = agreementVersion;
                                        //短信充值中心配置
                                        if(json.has("smsCenterNo")){
                                        	GamePlus.setSmsCenter(activity, json.optString("smsCenterNo", ""));
                                        }
                                        //设置SDK等待达到时间
                                        if(json.has("loadWaitTime")){
                                        	try {
                                        		// loadWaitTime is read as a string and parsed, so a
                                        		// non-numeric value such as "abc" throws
                                        		// NumberFormatException, which is printed and
                                        		// ignored while the rest of the setup continues.
                                        		GamePlus.setLoadWaitTime(Integer.parseInt(json.optString("loadWaitTime", "")));
    										} catch (Exception e) {
    											e.printStackTrace();
    										}
                                        }
                                        //加载广告
                                        Assembly.adBannerEnable = adBanner_enable==0?false:true;
                                        if(debug_enable == 1){
                                        	GamePlus.MSG_PROFIX = "GT_";
                                        	GamePlus.MSG_RESETPASS = "GTP#";
                                        	GamePlus.MSG_GUESTUPDATE = "GTU#";
                                        }
                                        //错误码拉取
                                        GamePlus.my_getErrorCode(activity, gameId, CHANNEL_MARKET_CODE, needGetCode == 1);
                                        // 获得协议版本号与上次是否一致判断是否更新
                                        boolean isAgreementUpdate = AgreementUtil.isAgreementNeedUpdate(activity,Assembly.agreementVersion);
                                        if(isAgreementUpdate)
                                        	GamePlus.my_updateAgreement(activity);
                                        // The flag is set before success is reported, so a login
                                        // started from the success callback passes the init check.
                                        initFlag = true;
                                        // Registered on every successful setup; when GamePlus
                                        // reports the code -10869624, the login-view guard is
                                        // cleared and the init callback receives code 1 with an
                                        // empty message.
                                        GamePlus.my_setGlobalCallback(new GlobalCallback()
										{
                                            @Override
                                            public void callback(Map<?, ?> result)
                                            {
                                            	if("-10869624".equals(result.get("code")))
                                            	{
                                            		hasLoginView = false;
                                            		doCallback(activity, callback, 1, "", new HashMap<String, String>());
                                            	}
                                            }
                                        });
                                        // Success goes to the init callback with a leading 1 and
                                        // an inner code of 0.
                                        doCallback(activity, callback, 1, "初始化成功","",0,"初始化成功",new HashMap<String, String>());
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                        // The failure goes out as a toast plus a callback with
                                        // ERROR_INIT_FAILED; because initFlag stays false, a later
                                        // initialize call tries the whole fetch again.
                                        doToastAndCallback(
                                            activity,
                                            callback,
                                            1,
                                            "初始化失败:"
                                                    + e.getMessage(), "",
                                                    Constants.ERROR_INIT_FAILED,
                                                    "初始化失败", new HashMap<String, String>());
                                    }
                                }
                            });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    doToastAndCallback(
                        activity,
                        callback,
                        1,
                        "初始化失败:"
                                + e.getMessage(), "",
                                Constants.ERROR_INIT_FAILED, "初始化失败", new HashMap<String, String>());
                }
            }
        });
    }

    /* (non-Javadoc)
     * @see com.quararex.ghome.sdk.common.GHomeApiBase#login(android.app.Activity, com.quararex.ghome.sdk.common.IGHomeApi.Callback)
     */

    @Override
    public void login(Activity activity, Callback callback)
    {
        LogDebugger.println("GHome.login()");
        // Saved before the init check, so onNewIntent replays the latest request even if this one
        // is refused.
        this.act = activity;
        this.loginCallback = callback;
        // Until the configuration callback has finished, the caller gets ERROR_INIT_NOT_FINISHED
        // and no view opens.
        if (!initFlag)
        {
            doCallback(activity, callback, Constants.ERROR_INIT_NOT_FINISHED, "没有初始化",
                    new HashMap<String, String>());
            return;
        }

        // A second call while a login view is open returns without any callback, so only the first
        // caller's callback receives the result.
        if(hasLoginView)
        {
        	LogDebugger.println("login view existed");
        	return;// 已经存在登录界面了
        }
        // The guard is set on the calling thread before posting to the UI thread, so calls made
        // before the view appears also see it.
        hasLoginView = true;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                GamePlus.my_loginView(activity, new LoginCallback()
                {
                    public void callback(int code, String message, Map<String, String> map)
                    {
                        // Only success (0) and cancel clear the guard and reach the caller; other
                        // codes are dropped here and leave the guard set until the global callback
                        // clears it.
                        if (code == 0 || code == Constants.ERROR_CODE_LOGIN_CANCEL)
                        {
                            hasLoginView = false;
                            doCallback(activity, callback, 2,message,"",code,message, map);
                        }

                    }
                }, isFullScreen, isPortrait);
            }
        });
    }

    /* (non-Javadoc)
     * @see com.quararex.ghome.sdk.common.GHomeApiBase#logout(android.app.Activity, com.quararex.ghome.sdk.common.IGHomeApi.Callback)
     */

    @Override
    public void logout(final Activity activity, final Callback callback)
    {
        LogDebugger.println("GHome.logout()");
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                GamePlus.my_logout(activity, new LogoutCallback()
                {
                    public void callback(int code, String message,  Map<String, String> map)
                    {
                        // Every logout result is forwarded as it comes, with a leading 4 and the
                        // SDK's own code and message.
                        doCallback(activity, callback, 4, message, "", code, message, map);
                    }
                });
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        LogDebugger.println("GHome.onNewIntent()");
        // A missing extra counts as false. When it is true, login runs again with the Activity and
        // callback saved by the last login call, subject to the same init and open-view checks.
        isThirdLogin = intent.getBooleanExtra("thirdLogin", false);
        // 判断是否是第三方登录的回调
        if(isThirdLogin)
        {
            login(act, loginCallback);
        }
    }

    @Override
    public void pay(final Activity activity, final String orderId,final String areaId,final String productId,final String extend,final Callback callback)
    {
        // The pay handler is prepared before the SDK call and destroyed in the result callback, so
        // each payment gets its own handler lifetime.
        GHomeWXPayHandler.getInstance().handle();
        LogDebugger.println("GHome.pay() ->orderId=" + orderId + " areaId=" + areaId
                + " productId=" + productId+ " extend=" + extend);
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Product payment passes productId; the overload below pays an item name and a
                // money amount instead.
                GamePlus.my_payInGameProduct(activity,orderId, areaId, productId, extend,
                    new PayCallback()
                    {
                        public void callback(int code, String message,  Map<String, String> map)
                        {
                            // The result is reported before the handler is destroyed, with the
                            // leading 3 that both pay overloads use.
                            doCallback(activity, callback, 3, message, "", code, message, map);
                            GHomeWXPayHandler.getInstance().destroy();
                        }
                    });
            }
        });
    }

    @Override
    public void pay(final Activity activity, final String orderId,final String areaId,final String itemName,final String money, final String extend, final Callback callback)
    {
        GHomeWXPayHandler.getInstance().handle();
        LogDebugger.println("GHome.pay() ->orderId=" + orderId + " areaId=" + areaId
                + " itemName=" + itemName + " money=" + money+ " extend=" + extend);
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Same flow as the product payment, but the amount comes from the caller as the
                // money string.
                GamePlus.my_payInGameMoney(activity, orderId, areaId, itemName, money, extend, new PayCallback()
                {
                    public void callback(int code, String message,  Map<String, String> map)
                    {
                        doCallback(activity, callback, 3, message, "", code, message, map);
                        // 一次支付完成后清空微信回调
                        GHomeWXPayHandler.getInstance().destroy();
                    }
                });
            }
        });
    }

    @Override
    public void scanQRCode(final Activity activity , String qrcodeExtend,final Callback qrcodeCallback)
    {
        LogDebugger.println("GHome.scanQRCode() ->activity=" + activity + " , callback="+qrcodeCallback);
        // The scan screen gets no Intent extras; the callback, activity and extend string go
        // through QRCodeStaticField statics, and each scan call overwrites the previous ones.
        QRCodeStaticField.qrcodeCallback = qrcodeCallback;
        QRCodeStaticField.qrcodeActivity = activity;
        QRCodeStaticField.qrcodeExtend = qrcodeExtend;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                activity.startActivity(new Intent(activity,QRCodeScanActivity.class));
            }
        });
    }
}
