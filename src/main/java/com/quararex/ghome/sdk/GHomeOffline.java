/*
 * Implements the channel hooks of GHomeOfflineApiBase on top of GamePlus for a single-player
 * setup. InitParams fills the base fields with market code A1 and landscape. ChannelInit then
 * applies the configuration from getInitData and registers a global callback that clears the
 * login-view guard. Login is a guest login whose ticket and userid come from
 * GamePlus.getLoginInfo, product payments go through GamePlus while carrier billing is refused,
 * and doExtend adds an order-status check to the market-code and guest-upgrade commands.
 */
package com.quararex.ghome.sdk;

import android.app.Activity;
import android.content.Intent;

import com.nornetia.gameplus.GamePlus;
import com.nornetia.gameplus.callback.GlobalCallback;
import com.nornetia.gameplus.callback.LoginCallback;
import com.nornetia.gameplus.callback.PayCallback;
import com.nornetia.gameplus.callback.my_guestLoginCallback;
import com.nornetia.gameplus.config.Assembly;
import com.nornetia.gameplus.log.LogDebugger;
import com.nornetia.gameplus.model.LoginInfoModel;
import com.nornetia.gameplus.util.AgreementUtil;
import com.nornetia.gameplus.util.ErrorCodeUtil;
import com.quararex.ghome.sdk.common.Constants;
import com.quararex.ghome.sdk.common.GHomeOfflineApiBase;
import com.quararex.ghome.sdk.common.IGHomeApi;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class GHomeOffline extends GHomeOfflineApiBase {
	/**
	 * Created on the first getInstance call; later calls return the same object.
	 */
	private static GHomeOffline instance = null;
	private Activity act;
	private static boolean isFullScreen = false;
	public static boolean isThirdLogin = false;// 是否是第三方登陆
	private static boolean hasLoginView = false;// 防止用户用多个线程不停调用loginview
	private IGHomeApi.Callback loginCallback;

	public static GHomeOffline getInstance() {
		if (instance == null)
			instance = new GHomeOffline();
		return instance;
	}

	@Override
	public boolean ChannelDestory(Activity activity) {
		return false;
	}

	@Override
	public boolean ChannelInit(final Activity activity, final Callback callback) {
		// Unlike the online variant, the configuration comes directly from getInitData, so it is
		// parsed before ChannelInit returns true.
		try {
			String data = getInitData();
			LogDebugger.println("GHome.initialize() -> data=" + data);
			// Invalid JSON jumps to the catch below, where init is still reported as successful
			// with none of these settings applied.
			JSONObject json = new JSONObject(data);
			int log_enable = json.optInt("log_enable", 0);
			json.optInt("full_screen", 0);
			int orientation = json.optInt("orientation", 1);
			int guest_enable = json.optInt("guest_enable", 0);
			int adBanner_enable = json.optInt("adBanner_enable", 0);
			int gapp_enable = json.optInt("gapp_enable", 0);
			int aliFastPay_enable = json.optInt("aliFastPay_enable");
			int needGetCode = json.optInt("needGetCode", 0);
			// 短信验证码登录开关
			int smsLogin_enable = json.optInt("smsLogin_enable", 0);
			// 调试环境开关，切换短信指令前缀
			int debug_enable = json.optInt("debug_enable", 0);
			// 是否支持短信验证码登录
			int smsCodeLoginEnable = json.optInt("smsCodeLoginEnable", 0);
			// 帐号APP相关参数
			int accountAppLogin_enable = json.optInt("accountAppLogin_enable",
					0);
			String accountAppPackageName = json.optString(
					"accountAppPackageName", "");
			String accountAppDownloadUrl = json.optString(
					"accountAppDownloadUrl", "");
			String agreementVersion = json.optString("agreementVersion",
					"1.0.0");
			isFullScreen = false;
			// Orientation 2 means portrait, so isLandscape becomes false; the default 1 or any
			// other value keeps landscape, and the guest upgrade in doExtend passes the inverse as
			// its portrait flag.
			isLandscape = !(orientation == 2);
			GamePlus.setLogEnabled((log_enable == 1));
			LogDebugger.print("gameId = " + gameId + " CHANNEL_MARKET_CODE = "
					+ CHANNEL_MARKET_CODE + " data=" + data);
			GamePlus.setGuestSubLoginEnable((guest_enable == 1));
			GamePlus.setaliFastPay((aliFastPay_enable == 1));
			Assembly.smsLogin_enable = smsLogin_enable;
			Assembly.smsCodeLoginEnable = smsCodeLoginEnable;
			Assembly.showGAPPEnable = gapp_enable;
			Assembly.accountAppLogin_enable = accountAppLogin_enable;
			Assembly.accountAppPackageName = accountAppPackageName;
			Assembly.accountAppDownloadUrl = accountAppDownloadUrl;
			Assembly.agreementVersion = agreementVersion;
			// 短信充值中心配置
			if (json.has("smsCenterNo")) {
				GamePlus.setSmsCenter(activity,
						json.optString("smsCenterNo", ""));
			}
			// 设置SDK等待达到时间
			if (json.has("loadWaitTime")) {
				try {
					// A non-numeric loadWaitTime throws NumberFormatException, which is printed
					// and ignored, so the remaining settings still apply.
					GamePlus.setLoadWaitTime(Integer.parseInt(json.optString(
							"loadWaitTime", "")));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// 加载广告
			Assembly.adBannerEnable = adBanner_enable != 0;
			if (debug_enable == 1) {
				GamePlus.MSG_PROFIX = "GT_";
				GamePlus.MSG_RESETPASS = "GTP#";
				GamePlus.MSG_GUESTUPDATE = "GTU#";
			}
			// 错误码拉取
			GamePlus.my_getErrorCode(activity, gameId, CHANNEL_MARKET_CODE,
					needGetCode == 1);
			// 获得协议版本号与上次是否一致判断是否更新
			boolean isAgreementUpdate = AgreementUtil.isAgreementNeedUpdate(
					activity, Assembly.agreementVersion);
			if (isAgreementUpdate)
				GamePlus.my_updateAgreement(activity);
			// When GamePlus reports the code -10869624, the static login-view guard is cleared and
			// the init callback receives code 1 with an empty message.
			GamePlus.my_setGlobalCallback(new GlobalCallback() {
				@Override
				public void callback(Map<?, ?> result) {
					if ("-10869624".equals(result.get("code"))) {
						hasLoginView = false;
						doCallback(activity, callback, 1, "",
								new HashMap<String, String>());
					}
				}
			});
			doCallback(activity, callback, 1, "初始化成功", "", 0, "初始化成功",
					new HashMap<String, String>());

		} catch (JSONException e) {
			e.printStackTrace();
			LogDebugger
					.println("GHome.initialize() -> get config error but init success.gameId="
							+ gameId);
			// The catch path sets initFlag itself and sends the same success report as the normal
			// path, so the caller gets identical arguments either way.
			initFlag = true;
			// 设置结束回调
			doCallback(activity, callback, 1, "初始化成功", "", 0, "初始化成功",
					new HashMap<String, String>());
		}

		return true;
	}

	@Override
	public boolean ChannelLogin(final Activity activity, final Callback callback) {
		// 单机版登陆默认是游客登陆，因此为my_guestLogin
		// Kept so that onNewIntent can replay this login after a third-party login returns.
		act = activity;
		loginCallback = callback;
		// Every completion is reported as success with an inner code of 0, whatever the result map
		// holds.
		GamePlus.my_guestLoginWithPay(activity, new my_guestLoginCallback() {
			@Override
			public void callback(Map<?, ?> result) {
				HashMap<String, String> loginData = new HashMap<String, String>();
				// If GamePlus has no login info, loginData goes out empty; otherwise it holds
				// ticket and userid, and userid is also stored in the base field.
				LoginInfoModel modelp = GamePlus.getLoginInfo(activity);
				if (modelp != null) {
					loginData.put("ticket", modelp.getTicket());
					userid = modelp.getUserid();
					loginData.put("userid", userid);
				}
				doCallback(activity, callback, 2, "登录成功", "", 0, "登录成功",
						loginData);
			}
		});

		return true;
	}

	@Override
	public boolean ChannelOfflinePay(Activity activity, String orderId, String areaId, String productId,
			String productName, String money, String extend, Callback callback) {
		LogDebugger.println("GHomeOffline.pay() offline ->activity=" + activity
				+ "callback=" + callback);
		// Carrier billing is refused every time with an inner code of -1 and no SDK call; the pay
		// handler is still destroyed.
		doCallback(activity, callback, 3, "暂不支持话费支付", "", -1, "暂不支持话费支付",
				new HashMap<String, String>());
		GHomeWXPayHandler.getInstance().destroy();
		return true;
	}

	@Override
	public boolean ChannelPay(Activity activity, String orderId, String areaId, String productId, String productName,
			String money, String extend, Callback callback) {
		// Pays by productId. The result is reported first and the pay handler destroyed after, as
		// in the online product payment.
		GamePlus.my_payInGameProduct(activity, orderId, areaId, productId,
				extend, new PayCallback() {
					public void callback(int code, String message,
							Map<String, String> result) {
						doCallback(activity, callback, 3, message, "",
								code, message, result);
						GHomeWXPayHandler.getInstance().destroy();
					}
				});
		return true;
	}

	@Override
	public boolean Channelogout(Activity activity, Callback callback) {
		return false;
	}

	@Override
	public void InitParams() {
		// Base defaults: market code A1, empty key and SDK version, and landscape until
		// ChannelInit reads the orientation.
		CHANNEL_MARKET_CODE = "A1";
		KEY = "";
		ChannelSDKVersion = "";
		isLandscape = true;
	}

	/* (non-Javadoc)
	 * @see com.quararex.ghome.sdk.common.IGHomeApi#doExtend(android.app.Activity, int, java.util.Map, com.quararex.ghome.sdk.common.IGHomeApi.Callback)
	 */
	@Override
	public void doExtend(final Activity activity, int command, Map<String, String> params, Callback callback) {
	        LogDebugger.println("GHome.doExtend() ->command=" + command + " params=" + params);
	        // The base class sees the command first with a null callback; replies to the caller
	        // come only from the branches below.
	        super.doExtend(activity, command, params, null);
	        final Map<String, String> result = new HashMap<String, String>();
	        result.put("doExtendRequestCommand", String.valueOf(command));
	        // 设置渠道码
	        if (command == 1006) {
	            if (params == null) {
	                doCallback(activity, callback, Constants.ERROR_PARAMS_ERROR,
	                        ErrorCodeUtil.getMessageByErrorCode(
	                                "-10869612", "参数错误"),
	                        new HashMap<String, String>());
	            } else {
	                // A missing marketCode passes null to setMarketCode and still reports success
	                // with the command echo map.
	                GamePlus.setMarketCode(params.get("marketCode"));
	                doCallback(activity, callback, Constants.ERROR_CODE_SUCCESS,
	                        ErrorCodeUtil.getMessageByErrorCode(
	                                "0", "操作成功"), result);
	            }
	        }
	        // 游客升级界面
	        else if (command == 1009) {
	            GamePlus.my_guestUpgradeView(activity,
	                    new LoginCallback() {
	                        @SuppressWarnings("unchecked")
	                        public void callback(int code, String message,
	                                Map<String, String> result) {
	                            System.out.println("MyLoginCallback code " + code);
	                            if (code == 0) {
	                                // Success with a null result map reports nothing to the
	                                // caller.
	                                if (result == null)
	                                    return;
	                                doCallback(activity, callback, Constants.ERROR_CODE_SUCCESS, ErrorCodeUtil
	                                        .getMessageByErrorCode(
	                                                "0",
	                                                "升级成功"), result);
	                            } else
	                                doCallback(activity, callback, code, ErrorCodeUtil
	                                        .getMessageByErrorCode(String.valueOf(code),
	                                                message), result);
	                        }

	                    }, isFullScreen, !isLandscape);
	        }else if(command == 1010){
	            LogDebugger.println("GHomeApiBase.doExtend() -> 校验订单接口0");
	            // The order status is checked on the UI thread and reported with the leading 3
	            // that payment results use.
	            activity.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                    GamePlus.my_payCheckOrderStatus(activity, new PayCallback() {
	                        @Override
	                        public void callback(int code, String msg, Map<String, String> data) {
	                            LogDebugger.println("GamePlus.my_payCheckOrderStatus call");
	                            doCallback(activity, callback, 3,
	                                    msg, "", code, msg, data);
	                        }
	                    });
	                }
	            });
	        }
	        // 不支持的操作
	        else {
	            // Any other command gets the not-supported code with the command echo map, such as
	            // doExtendRequestCommand="1011".
	            doCallback(activity, callback, Constants.ERROR_OPERATION_NOT_SUPPORTED,
	                    ErrorCodeUtil.getMessageByErrorCode(
	                            "-10869613", "暂不支持"), result);
	        }
	    }

	@Override
	public String getChannelOrderUrl() {
		return "";
	}

	@Override
	public String getChannleLoginUrl(String ticket, String deviceId) {
		return "";
	}

	@Override
	public void onNewIntent(Intent intent) {
		LogDebugger.println("GHome.onNewIntent()");
		// A missing extra counts as false. A true value replays login with the Activity and
		// callback of the last login.
		isThirdLogin = intent.getBooleanExtra("thirdLogin", false);
		// 判断是否是第三方登录的回调
		if (isThirdLogin) {
			login(act, loginCallback);
		}
	}
}
