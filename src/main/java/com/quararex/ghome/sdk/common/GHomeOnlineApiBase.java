/*
 * Base class for a channel integration of the GameHome online SDK. Each public entry point hops
 * onto the UI thread, checks shared state, and hands off to abstract Channel* methods that a
 * subclass implements. initialize must run first: it fetches the app configuration through
 * GamePlus and sets initFlag only once the reply parses, and login and both pay forms check that
 * flag first. userid gates payment: CheckLoginStatus sets it after a GamePlus handshake and a
 * signed channel login request succeed, and logout clears it, while destroy clears initFlag.
 * Results reach the game through the Callback passed to each call.
 */
package com.quararex.ghome.sdk.common;

import android.app.Activity;
import android.content.res.Configuration;

import com.nornetia.gameplus.GamePlus;
import com.nornetia.gameplus.api.impl.network.GLPostRequest;
import com.nornetia.gameplus.api.impl.network.GLRequestExecutor;
import com.nornetia.gameplus.callback.ConfigurationCallback;
import com.nornetia.gameplus.callback.LogoutCallback;
import com.nornetia.gameplus.callback.my_activateCodeCallback;
import com.nornetia.gameplus.callback.my_handshakeCallback;
import com.nornetia.gameplus.config.Assembly;
import com.nornetia.gameplus.config.Config;
import com.nornetia.gameplus.log.LogDebugger;
import com.nornetia.gameplus.model.LoginInfoModel;
import com.nornetia.gameplus.util.DESUtil;
import com.nornetia.gameplus.util.JsonUtils;
import com.nornetia.gameplus.util.SignUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * GameHome Online API
 * */
public abstract class GHomeOnlineApiBase extends GHomeApiBase {
	/**
	 * Set true only inside the configuration callback once the JSON parsed, and cleared by
	 * destroy. Login and pay refuse to proceed while it is false, and initialize skips the
	 * configuration fetch while it is true.
	 */
	public boolean initFlag = false;
	public boolean hasLogin = false;
	/**
	 * Null until a login through CheckLoginStatus succeeds. Both _pay forms reject a null value
	 * with a not-logged-in error, and logout resets it to null.
	 */
	public String userid;
	public boolean isLandscape = true;// 是否横屏，默认是的。
	public String ChannelSDKVersion = "";
	public String CHANNEL_MARKET_CODE = "";// 渠道代码
	/**
	 * Raw configuration JSON from GamePlus, stored after the reply parses and passed on to
	 * ChannelInit. If parsing fails it keeps its previous value, which is empty at first.
	 */
	public  String _initData = "";
	public String KEY= "";
	/**
	 * Starts as portrait and is replaced by the configuration's orientation value when that key is
	 * present. CheckLoginStatus passes whether it equals landscape to the activation view.
	 */
	public int orientation = Configuration.ORIENTATION_PORTRAIT;
	public String gameId = "";
	/**
	 * ChannelInit's return value decides who reports init success: a false return makes _init send
	 * the success callback itself.
	 */
	public abstract boolean ChannelInit(Activity activity, String initData, Callback callback);
	public abstract boolean ChannelLogin(Activity activity, Callback callback);
	public abstract boolean Channelogout(Activity activity, Callback callback);
	public abstract boolean ChannelDestory(Activity activity);
	public abstract boolean ChannelPay(Activity activity, String orderId, String areaId, String productId, String extend,  Callback callback);//道具支付
	public abstract boolean ChannelPay(Activity activity, String orderId, String areaId, String itemName, String money, String extend, Callback callback);//金额支付
	/**
	 * Called at the start of initialize, before the market code and channel SDK version fields are
	 * handed to GamePlus, so values assigned here are the ones used.
	 */
	protected abstract void InitParams();
	public abstract String getChannelOrderUrl();
	/**
	 * Builds the channel login URL from the channel token and the 3DES-encrypted device id
	 * prepared in CheckLoginStatus.
	 */
	public abstract String getChannleLoginUrl(String ticket, String deviceId);
	/**
	 * Body for the same login post. The base returns an empty string, and subclasses override it
	 * to send a body.
	 */
	public String getChannelPostData(String ticket, String deviceId){
		return "";
	};
	
	/**
	 * Runs after the configuration callback. The _initData parameter shadows the field of the same
	 * name, but both callers pass that field.
	 */
	private void _init(final Activity activity, final String _initData, final Callback callback){
		LogDebugger.println("GHomeOnlineApiBase._init() ->activity=" + activity + ",callback=" + callback + ",initFlag=" + initFlag);
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// This is reached after the configuration was read. If parsing threw, initFlag is
				// still false, and the caller gets the init failure.
				if (initFlag) {
					// A true return leaves the init callback to the channel. A false return makes
					// the base send the success callback with the fixed messages below.
					boolean isSuc = ChannelInit(activity, _initData, callback);
					if(!isSuc){
						doCallback(activity, callback, 1, "initialize success", "",
								0, "初始化成功", new HashMap<String, String>());
					}
				} else {
					doCallback(activity, callback, Constants.ERROR_INIT_FAILED,
							Constants.getErrorMsg(Constants.ERROR_INIT_FAILED), new HashMap<String, String>());
				}
			}
		});
	}

	/**
	 * login ignores the return value. The outcome reaches the game through the callback, either as
	 * the not-initialized error here or from the channel's own login flow.
	 */
	private boolean _login(Activity activity, Callback callback) {
		LogDebugger.println("GHomeOnlineApiBase._login() ->activity=" + activity + ",callback=" + callback + ",initFlag=" + initFlag);
		boolean isSuc = true;
		if (!initFlag) {
			doCallback(activity, callback, Constants.ERROR_INIT_NOT_FINISHED,
					"没有初始化",  new HashMap<String, String>());
			isSuc =  false;
		} else {
			boolean liSuc = ChannelLogin(activity, callback);
			isSuc =  liSuc;
		}
		
		return isSuc;
	}

	private void _pay(Activity activity, String orderId, String areaId, String productId, String extend, Callback callback) {
		LogDebugger.println("GHomeOnlineApiBase._pay() 1 ->activity=" + activity + "orderId=" + orderId + " areaId=" + areaId + " productId=" + productId + " extend=" + extend + "callback=" + callback);
		if (!initFlag) {
			doCallback(activity, callback, Constants.ERROR_INIT_NOT_FINISHED,
					"没有初始化",  new HashMap<String, String>());
		} else {
			// userid is assigned only in CheckLoginStatus, so paying before a login or after
			// logout ends here with a toast and an error callback.
			if (userid == null) {
				doToastAndCallback(activity, callback, Constants.ERROR_USER_NOT_LOGIN,
						Constants.getErrorMsg(Constants.ERROR_USER_NOT_LOGIN), new HashMap<String, String>());
				return;
			}
			ChannelPay(activity, orderId, areaId, productId, extend, callback);
		}
	}
	
	/**
	 * Same two checks as the product-id form, for payments given as an item name and an amount.
	 */
	private void _pay(Activity activity, String orderId, String areaId, String itemName, String money, String extend, Callback callback) {
		LogDebugger.println("GHomeOnlineApiBase._pay() 3->activity=" + activity + "orderId=" + orderId + " areaId=" + areaId + " itemName=" + itemName + " money=" + money + " extend=" + extend + "callback=" + callback);
		if (!initFlag) {
			doCallback(activity, callback, Constants.ERROR_INIT_NOT_FINISHED, 
					"没有初始化",  new HashMap<String, String>());
		} else {
			if (userid == null) {
				doToastAndCallback(activity, callback, Constants.ERROR_USER_NOT_LOGIN,
						Constants.getErrorMsg(Constants.ERROR_USER_NOT_LOGIN), new HashMap<String, String>());
				return;
			}
			ChannelPay(activity, orderId, areaId, itemName, money, extend, callback);
		}
	}
	
	@Override
	public void initialize(final Activity activity, String gameId, final Callback callback) {
		// Stored before InitParams runs, so the subclass can read it there.
		this.gameId = gameId;
		LogDebugger.println("GHomeOnlineApiBase.initialize() -> activity=" + activity + "GHome Core SDK Version=" + "3.5.0.3"
				+ "GHome SDK Version=" + "3.5.0.3" + "channelSDK=" + ChannelSDKVersion + "gameId=" + gameId + "callback=" + callback);
		
		//各个渠道填写GHome提供的参数
		InitParams();
		
		//设置GHome离线版本参数
		GamePlus.isOfflineGame = false;
		// Everything below runs on the UI thread. A second initialize after a success answers with
		// code 0 at once and does not fetch the configuration again.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (initFlag) {
					doCallback(activity, callback, 0, "", new HashMap<String, String>());
				} else {
					GamePlus.setMarketCode(CHANNEL_MARKET_CODE);
					GamePlus.setSdkVersion("3.5.0.3");
					GamePlus.setChannelSdkVersion(ChannelSDKVersion);
					// The game id and channel parameters are set on GamePlus before the
					// configuration request, whose reply arrives later in the callback below.
					GamePlus.my_initGame(activity, gameId);
					
					GamePlus.my_getAppConfiguration(activity, CHANNEL_MARKET_CODE, new ConfigurationCallback() {
						@Override
						public void callback(int resultCode, String tips, String data) {
							LogDebugger.println("GHomeOnline.initialize() -> " + data);
							LogDebugger.println("GHomeOnlineApiBase.initialize() -> orientation=" + orientation);
							try {
								// If data is not valid JSON, the constructor throws before
								// _initData or initFlag change, so the catch path is taken.
								JSONObject jsonO = new JSONObject(data);
								_initData = data;
									// Missing keys fall back to defaults: log_enable to 0, and
									// orientation to the current field value. Example: a reply of
									// {"log_enable":1} turns GamePlus logging on and keeps
									// orientation at portrait.
									int logEnable = jsonO.optInt("log_enable", 0);//后台日志开关 0：关闭 1：开启
									orientation = jsonO.optInt("orientation", orientation);
									
									GamePlus.setLogEnabled(logEnable == 1);

									if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
										isLandscape = false;
									}
								// Set before _init so that its queued runnable sees the flag and
								// calls ChannelInit.
								initFlag = true;
								LogDebugger.println("000000000---_init before");
								_init(activity, _initData, callback);
							} catch (Exception e) {
								if (Assembly.showDebugLog) {
									e.printStackTrace();
								}
								LogDebugger.println("GHomeOnline.initialize() -> error");		
								// Without this call the caller's callback would never fire when
								// the reply cannot be parsed.
								_init(activity, _initData, callback);
							}
						}
					});
				}
			}
		});
	}

	@Override
	public void login(final Activity activity, final Callback callback) {
		LogDebugger.println("GHomeOnlineApiBase.login() ->activity=" + activity + "callback=" + callback);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_login(activity, callback);
			}
		});
	}

	@Override
	public void logout(final Activity activity, final Callback callback) {
		LogDebugger.println("GHomeOnlineApiBase.logout()->activity=" + activity + "callback=" + callback);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Cleared first, so any pay queued after this point fails the login check even
				// before the channel logout finishes.
				userid = null;
				GamePlus.my_logout(activity, new LogoutCallback() {
					@Override
					public void callback(int resultCode, String tips, Map<String, String> map) {
						// A nonzero GamePlus logout result is only logged. It is not passed to the
						// game callback.
						if (resultCode != 0) {
							LogDebugger.println("GHomeOnlineApiBase.my_logout callback -> code=" + resultCode + " message=" + tips);
						}
					}
				});
				LogDebugger.println("GHomeOnlineApiBase.logout()-> Channellogout");
				// Channel logout starts here, right after my_logout is called rather than from its
				// callback, so it goes ahead whatever GamePlus reports.
				Channelogout(activity, callback);
			}
		});
	}

	@Override
	public void pay(final Activity activity, final String orderId, final String areaId, final String productId,final  String extend,
			final Callback callback) {
		LogDebugger.println("GHomeOnlineApiBase.pay() 1 ->activity=" + activity + "orderId=" + orderId + " areaId=" + areaId + " productId=" + productId + " extend=" + extend + "callback=" + callback);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LogDebugger.println("开始执行_pay() 1");
				_pay(activity, orderId, areaId, productId, extend, callback);
			}
		});
	}

	@Override
	public void pay(final Activity activity, final String orderId, final String areaId, final String itemName, final String money, final String extend,
			final Callback callback) {
		LogDebugger.println("GHomeOnlineApiBase.pay() 3 ->activity=" + activity + "orderId=" + orderId + " areaId=" + areaId + " itemName=" + itemName + " money=" + money + " extend=" + extend + "callback=" + callback);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LogDebugger.println("开始执行_pay() 2");
				_pay(activity, orderId, areaId, itemName, money, extend, callback);
			}
		});
	}

	@Override
	public void destroy(final Activity activity) {
		LogDebugger.println("GHomeOnlineApiBase.destroy()->activity=" + activity);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// After this, login and pay report not-initialized, and the next initialize
				// fetches the configuration again.
				initFlag = false;
				ChannelDestory(activity);
			}
		});
	}

	@Override
	public String getChannelCode() {
		LogDebugger.println("GHomeOnlineApiBase.getChannelCode() ->channelcode=" + CHANNEL_MARKET_CODE);
		return CHANNEL_MARKET_CODE;
	}

	/**
	 * Verifies a channel login token in two asynchronous steps: a GamePlus handshake, then a
	 * signed post to the channel login URL. The true return only means the handshake was started;
	 * the real result reaches the game through callback.
	 */
	public boolean CheckLoginStatus(final Activity activity, final String tocken, final Callback callback){
		LogDebugger.println("GHomeOnlineApiBase.CheckLoginStatus() ->activity=" + activity + ", tocken=" + (tocken == null ? "null" : "***"));
		my_handshakeCallback handshakeCallback = new my_handshakeCallback() {

			@Override
			public void callback(Map<?, ?> map) {
				// The handshake code must be the string "0". Any other value, a missing code or a
				// null map is reported as a network timeout.
				if(map != null && map.get("code") != null
						&& "0".equals(map.get("code"))){
					//deviceid
					StringBuilder sbParams = new StringBuilder();
					// The same deviceid=<id> string is both signed and 3DES-encrypted with
					// Config.RANDOM_KEY. If encryption throws, the request still goes out, with an
					// empty device id.
					sbParams.append("deviceid").append("=").append(GamePlus.getDeviceId(activity));
						
					String sign = SignUtil.sign(new String[]{sbParams.toString()});
					
					String deviceId = "";
						
					try {
						deviceId = DESUtil.des3encrypt(sbParams.toString(), Config.RANDOM_KEY);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					GLPostRequest channelRequest = new GLPostRequest(getChannleLoginUrl(tocken, deviceId), getChannelPostData(tocken, deviceId), sign) {

						@Override
						protected void onSuccess(Map<?, ?> response) {
							Map<String, String> data = new HashMap<String, String>();
							try {
								// A missing or non-string data value, or a failed bind to
								// LoginInfoModel, lands in the catch below as a login failure.
								String dataStr = (String) response.get("data");
								LogDebugger.println("GHomeOfflineApiBase.CheckLoginStatus() ->dataStr received");
								LoginInfoModel loginInfo = (LoginInfoModel) JsonUtils.bindData(dataStr,
										LoginInfoModel.class);;
								String phone = loginInfo.getPhone();//手机号
								String ticket = loginInfo.getTicket();//票据
								String activation = loginInfo.getActivation();//激活
								//当userId变为user_id时使用
								String userId = loginInfo.getUserid();
								// Falls back to the user_id key when the model's userid is empty.
								// A null userid throws here and is reported as a login failure.
								userId = userId.equals("") ? new JSONObject(dataStr).getString("user_id") : userId;
								final String auserid = userId;
								LoginInfoModel ghomeUserInfo = new LoginInfoModel();
								ghomeUserInfo.setUserid(auserid);
								ghomeUserInfo.setTicket(ticket);
								// GamePlus gets the user id and ticket before any activation step,
								// so it holds them even if activation is cancelled.
								GamePlus.setLoginInfo(activity, ghomeUserInfo);
								//激活
								if("1".equals(activation)){
									GamePlus.my_activateView(activity, new my_activateCodeCallback() {
										@Override
										public void callback(int resultCode, Map<?, ?> data) {
											Map<String, String> sub_data = new HashMap<String, String>();
											// Only the cancel code is treated as failure. Any
											// other result is reported as activation-and-login
											// success and sets userid.
											if (resultCode == Constants.ERROR_CODE_LOGIN_CANCEL) {
												doToastAndCallback(activity, callback, resultCode, Constants.getErrorMsg(resultCode), sub_data);
												return;
											}
											
											LogDebugger.println("GHomeOffline.login() activeCode callback code=" + data.get("code"));

											sub_data.put("phone", phone);
											sub_data.put("ticket", ticket);
											sub_data.put("userid", auserid);
											userid = auserid;
											doCallback(activity, callback, 2, "activate and login success", "",
													0, "激活并登录成功", sub_data);
											return;
										}
									}, false, orientation == Configuration.ORIENTATION_LANDSCAPE);
									return;
								}
								
								data.put("phone", phone);
								data.put("ticket", ticket);
								data.put("userid", auserid);
								userid = auserid;
								doCallback(activity, callback, 2, "login success", "", 0,
										"登录成功", data);
							} catch (Exception e) {
								e.printStackTrace();
								// Errors in parsing or binding are reported with
								// ERROR_LOGIN_FAILED and a toast, and userid is left unchanged.
								doToastAndCallback(activity, callback, 2, "login failed:" + e.getMessage(),"", Constants.ERROR_LOGIN_FAILED,
										Constants.getErrorMsg(Constants.ERROR_LOGIN_FAILED), data);
							}
						}
						
						@Override
						protected void onFailure(Map<?, ?> map) {
							// A server reply that carries a message is shown as
							// ERROR_SERVER_RETURN with that message. Any other failure is treated
							// as a network timeout.
							if(map != null && map.get("message") != null){
								doToastAndCallback(activity, callback, 2, Constants.getErrorMsg(Constants.ERROR_SERVER_RETURN) + ":"
										+ map.toString(), "", Constants.ERROR_SERVER_RETURN, map.get("message").toString(), new HashMap<String, String>());
							}else{
								doToastAndCallback(activity, callback, 2, Constants.getErrorMsg(Constants.ERROR_NETWORK_TIMEOUT),
										"", Constants.ERROR_NETWORK_TIMEOUT, Constants.getErrorMsg(Constants.ERROR_NETWORK_TIMEOUT), new HashMap<String, String>());
							}
						}
					};
					// The post runs asynchronously, and onSuccess or onFailure above delivers the
					// outcome.
					GLRequestExecutor.doAsync(channelRequest);
				}else{
					doToastAndCallback(activity, callback, 2, Constants.getErrorMsg(Constants.ERROR_NETWORK_TIMEOUT), 
							"", Constants.ERROR_NETWORK_TIMEOUT, Constants.getErrorMsg(Constants.ERROR_NETWORK_TIMEOUT), new HashMap<String, String>());
				}
			}
		};
		GamePlus.my_handshake(activity, handshakeCallback);
		return true;
	}
}
