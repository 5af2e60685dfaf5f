/*
 * Base class for channel integrations that runs initialize, login, logout and pay through the
 * GamePlus platform SDK and a channel-specific subclass. initialize must succeed first: it sets up
 * GamePlus, reads ghome/config.json from assets, runs channelInitial, and sets isInitial from that
 * call's result. login passes channelLogin's result into a handshake and a signed POST to
 * getLoginUrl(), optionally through the activation view, then stores the returned userid. pay
 * requires that userid: it creates an order at getOrderUrl(), hands the order data to channelPay,
 * then checks the order status. Every outcome reaches the caller through doCallback.
 */
package com.quararex.ghome.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.nornetia.gameplus.GamePlus;
import com.nornetia.gameplus.api.impl.network.GLPostRequest;
import com.nornetia.gameplus.api.impl.network.GLRequestExecutor;
import com.nornetia.gameplus.callback.CheckPayOrderStatusCallback;
import com.nornetia.gameplus.callback.ConfigurationCallback;
import com.nornetia.gameplus.callback.LogoutCallback;
import com.nornetia.gameplus.callback.my_activateCodeCallback;
import com.nornetia.gameplus.callback.my_handshakeCallback;
import com.nornetia.gameplus.config.Config;
import com.nornetia.gameplus.log.LogDebugger;
import com.nornetia.gameplus.model.LoginInfoModel;
import com.nornetia.gameplus.util.DESUtil;
import com.nornetia.gameplus.util.EncoderUtil;
import com.nornetia.gameplus.util.IMEIUtil;
import com.nornetia.gameplus.util.MD5Util;
import com.nornetia.gameplus.util.SharedPreferencesUtil;
import com.nornetia.gameplus.util.SignUtil;
import com.nornetia.gameplus.util.StringUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GHomeOnlineBase extends GHomeApiBase {
	/**
	 * Preference key for the log flag. initialize reads it when it begins, and the platform
	 * configuration writes it later in the same call, so a fetched value only takes effect on a
	 * later full initialization.
	 */
	private static final String LOG_ENABLE_KEY = "LOG_ENABLE_KEY";
	/**
	 * Shared map passed as the data for results that carry no values.
	 */
	private static final Map<String, String> EMPTY_MAP = new HashMap<String, String>();

	/**
	 * Set only from channelInitial's result and cleared by destroy; login and pay refuse to run
	 * while it is false.
	 */
	private boolean isInitial = false;
	/**
	 * Holds 0 until initialize reads config. After that it is portrait only when config
	 * "orientation" is exactly "1", and landscape for any other value, including a missing key.
	 */
	private int screenOrientation = 0;
	/**
	 * Platform user id from the last successful login; empty means not logged in. logout and
	 * destroy clear it.
	 */
	private String userid = "";

	protected int getScreenOrientation() {
		return this.screenOrientation;
	}

	/**
	 * Re-reads ghome/config.json from assets on every call and flattens its top-level keys through
	 * json2Map. A missing file or invalid JSON is printed and yields an empty map, never null.
	 */
	protected Map<String, String> getConfigMap(Context context) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			InputStream is = context.getAssets().open("ghome/config.json");
			try {
				byte[] buffer = new byte[is.available()];
				is.read(buffer);
				map = json2Map(new String(buffer, "UTF-8"));
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
	protected int getFloatIconPos(Context context){
		Map<String,String> map = getConfigMap(context);
		// String.valueOf turns a missing key into the text "null", which falls through to 999
		// instead of throwing.
		String floatIconPos = String.valueOf(map.get("floatIconPos"));
		// Maps the eight position names to 0 through 7 in the order listed; any other value,
		// including an absent key, gives 999.
		if(floatIconPos.equals("LeftTop")) return 0;
		else if(floatIconPos.equals("LeftMiddle")) return 1;
		else if(floatIconPos.equals("LeftBottom")) return 2;
		else if(floatIconPos.equals("RightTop")) return 3;
		else if(floatIconPos.equals("RightMiddle")) return 4;
		else if(floatIconPos.equals("RightBottom")) return 5;
		else if(floatIconPos.equals("MiddleTop")) return 6;
		else if(floatIconPos.equals("MiddleBottom")) return 7;
		else return 999;
	}

	/**
	 * The subclass initializes its channel SDK with the config map from getConfigMap. A callback
	 * code of 0 marks this object initialized.
	 */
	protected abstract void channelInitial(final Activity activity, Map<String, String> config, final IGHomeApi.Callback callback);

	/**
	 * On success the subclass must report code 0, and its data entries are sent as query
	 * parameters to the login URL.
	 */
	protected abstract void channelLogin(final Activity activity, final IGHomeApi.Callback callback);

	protected abstract void channelLogout(final Activity activity, final IGHomeApi.Callback callback);

	/**
	 * Receives the map returned by the order server; a callback code of 0 triggers the order
	 * status check.
	 */
	protected abstract void channelPay(final Activity activity, Map<String, String> payInfo, final IGHomeApi.Callback callback);

	@Override
	public abstract String getChannelCode();

	/**
	 * Key placed before and after the pay parameters before hashing in payOrder.
	 */
	protected abstract String getChannelKey();

	protected abstract String getChannelSDKVersion();

	protected abstract String getLoginUrl();

	protected abstract String getOrderUrl();

	@Override
	public void destroy(Activity activity) {
		LogDebugger.println("GHomeOnlineApiBase.destroy()");
		// Resetting both fields makes the next initialize run in full and makes pay require a new
		// login.
		this.isInitial = false;
		this.userid = "";
	}

	@Override
	public void initialize(final Activity activity, final String gameId, final IGHomeApi.Callback callback) {
		LogDebugger.println("GHomeOnlineApiBase.initialize()"
				+ " -> GHome Core SDK Version=3.5.0.3"
				+ "GHome SDK Version=3.5.0.3"
				+ "channelSDK=" + getChannelSDKVersion()
				+ "gameId=" + gameId);

		// All setup runs on the UI thread. A repeated call after success only reports code 0 with
		// an empty map.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// 如果已经初始化
				if (isInitial) {
					doCallback(activity, callback, 0, "", EMPTY_MAP);
				} else {
					// 是否开启日志输出
					GamePlus.setLogEnabled(SharedPreferencesUtil.getSharedPreferencesValue(
							activity.getApplicationContext(), LOG_ENABLE_KEY, false));

					// 设置渠道
					GamePlus.setMarketCode(getChannelCode());

					// 设置SDK版本号
					GamePlus.setSdkVersion("3.5.0.3");
					// The log flag was applied above from stored preferences, before
					// my_getAppConfiguration below refreshes it.
					GamePlus.setChannelSdkVersion(getChannelSDKVersion());

					// SDK初始化
					GamePlus.my_initGame(activity, gameId);

					// 获取游戏配置
					Map<String, String> config = getConfigMap(activity);

					// 设置屏幕放向
					screenOrientation = "1".equals(config.get("orientation")) ? Configuration.ORIENTATION_PORTRAIT
							: Configuration.ORIENTATION_LANDSCAPE;

					// 渠道初始化
					channelInitial(activity, config, new IGHomeApi.Callback() {
						@Override
						public void callback(int code, String message, Map<String, String> data) {
							LogDebugger.println("GHomeOnlineApiBase.initialize() -> code=" + code
									+ ",message=" + message
									+ ",data=" + data);
							// Any nonzero code leaves the object uninitialized, so a later
							// initialize retries the whole setup.
							isInitial = (code == 0);
							doCallback(activity, callback, code, message, data);
						}
					});

					// 读取平台的参数
					ConfigurationCallback configCallback = new ConfigurationCallback() {
						@Override
						public void callback(int result, String status, String data) {
							try {
								LogDebugger.print("GHomeOnlineApiBase.initialize() -> data = " + data);
								JSONObject json = new JSONObject(data);
								// A missing log_enable counts as 0, and only exactly 1 enables
								// logging. Invalid JSON is printed and leaves the stored flag
								// unchanged.
								int log_enable = json.optInt("log_enable", 0);
								SharedPreferencesUtil.setSharedPreferences(activity.getApplicationContext(),
										LOG_ENABLE_KEY, log_enable == 1);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					};
					// Runs alongside channelInitial; its result never affects what the caller
					// receives.
					GamePlus.my_getAppConfiguration(activity, getChannelCode(),
							configCallback);
				}
			}
		});
	}

	/**
	 * Stores each top-level value as its toString form, so numbers become decimal text and nested
	 * objects become JSON text. Invalid input is printed and returns an empty map.
	 */
	protected Map<String, String> json2Map(String json) {
		Map<String, String> data = new HashMap<String, String>();
		try {
			JSONObject object = new JSONObject(json);
			Iterator<String> it = object.keys();
			while (it.hasNext()) {
				String key = it.next();
				String value = object.get(key) != null ? object.get(key).toString() : null;
				data.put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Joins entries as key=encoded value with "&", in the map's iteration order; keys are not
	 * encoded. For example, {a: "x"} gives "a=x". An empty map gives "", so thirdLoginReq's query
	 * then begins with "&cipher=".
	 */
	protected String map2QueryString(Map<String, String> map) {
		Set<String> keys = map.keySet();
		StringBuffer sb = new StringBuffer();
		for (String key : keys) {
			String value = map.get(key);
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(key).append("=").append(EncoderUtil.encode(value));
		}
		return sb.toString();
	}

	private void thirdLogin(final Activity activity, final Map<String, String> data, final IGHomeApi.Callback callback) {
		LogDebugger.println("GHomeOnlineApiBase.thirdLogin()");
		GamePlus.my_handshake(activity, new my_handshakeCallback() {
			@Override
			public void callback(Map<?, ?> map) {
				// The handshake must return code "0" as a string before the login request is sent.
				// Any other result, including a null map, is reported as a network timeout.
				if (map != null && map.get("code") != null && "0".equals(map.get("code"))) {
					thirdLoginReq(activity, data, callback);
				} else {
					doCallback(activity, callback, Constants.ERROR_NETWORK_TIMEOUT, Constants.getErrorMsg(Constants.ERROR_NETWORK_TIMEOUT),
							new HashMap<String, String>());
				}

			}
		});

	}

	/**
	 * Posts the channel login data plus a 3DES cipher of "deviceid=<id>", with the signature
	 * computed over that same plaintext. If encryption fails, the request is never sent.
	 */
	private void thirdLoginReq(final Activity activity, final Map<String, String> data, final IGHomeApi.Callback callback) {
		String deviceid = GamePlus.getDeviceId(activity);
		String plain = "deviceid=" + deviceid;
		String sign = SignUtil.sign(new String[] { plain });
		String queryString = null;
		try {
			String cipher = DESUtil.des3encrypt(plain, Config.RANDOM_KEY);
			queryString = map2QueryString(data) + "&cipher=" + cipher;
		} catch (Exception e1) {
			e1.printStackTrace();
			doCallback(activity, callback, Constants.ERROR_LOGIN_FAILED, "加解密失败", EMPTY_MAP);
			return;
		}

		GLRequestExecutor.doAsync(new GLPostRequest(getLoginUrl(), queryString, sign) {
			@Override
			protected void onFailure(Map<?, ?> map) {
				// A server message becomes ERROR_SERVER_RETURN, and no message is treated as a
				// timeout. Both cases pass back the channel's login data.
				if (map != null && map.get("message") != null) {
					doCallback(activity, callback, Constants.ERROR_SERVER_RETURN, map.get("message").toString(), data);
				} else {
					doCallback(activity, callback, Constants.ERROR_NETWORK_TIMEOUT,
							Constants.getErrorMsg(Constants.ERROR_NETWORK_TIMEOUT), data);
				}
			}

			@Override
			protected void onSuccess(Map<?, ?> map) {
				Map<String, String> dataMap = new HashMap<String, String>();
				try {
					// Expects "data" to be a JSON string containing user_id, ticket and
					// activation. A missing key throws and is reported as ERROR_LOGIN_FAILED with
					// the exception message.
					String response = (String) map.get("data");
					JSONObject json = new JSONObject(response);
					final String userid = json.getString("user_id");
					final String ticket = json.getString("ticket");
					String activation = json.getString("activation");
					// When activation is "1", the activation view must succeed before ticket and
					// userid are added to the result.
					if ("1".equals(activation)) {
						activate(activity, new IGHomeApi.Callback() {
							@Override
							public void callback(int code, String message, Map<String, String> m) {
								if (code == 0) {
									m.put("ticket", ticket);
									m.put("userid", userid);
								}
								doCallback(activity, callback, code, message, m);
							}
						});
					} else {
						dataMap.put("ticket", ticket);
						dataMap.put("userid", userid);
						doCallback(activity, callback, 0, "登录成功", dataMap);
					}
				} catch (Exception e) {
					e.printStackTrace();
					doCallback(activity, callback, Constants.ERROR_LOGIN_FAILED, e.getMessage(), dataMap);
				}
			}
		});
	}

	/**
	 * Shows the activation view, which is landscape when the stored orientation is landscape. The
	 * message is always empty, and the data is a fresh map so thirdLoginReq can add ticket and
	 * userid to it.
	 */
	private void activate(final Activity activity, final IGHomeApi.Callback callback) {
		GamePlus.my_activateView(activity, new my_activateCodeCallback() {
			@Override
			public void callback(int code, Map<?, ?> arg1) {
				doCallback(activity, callback, code, "", new HashMap<String, String>());
			}
		}, false, getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE);
	}

	/**
	 * Passes the platform data through unchanged but maps any nonzero status to ERROR_PAY_FAILED.
	 */
	private void checkOrderStatus(final Activity activity, String orderId, final IGHomeApi.Callback callback) {
		GamePlus.checkOrderStatus(activity, orderId, getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE,
				new CheckPayOrderStatusCallback() {
					@Override
					public void callback(int code, String message, Map<String, String> data) {
						if (code == 0) {
							doCallback(activity, callback, 0, "支付成功", data);
						} else {
							doCallback(activity, callback, Constants.ERROR_PAY_FAILED, "订单暂未发货", data);
						}
					}
				});
	}

	/**
	 * The signature is the MD5 of key + raw parameters in alphabetical order + key, lowercased,
	 * with the hex result uppercased. For example, areaId "1" makes the plaintext begin
	 * "<key>areaid=1&deviceid=". The posted body lists the same fields in another order with
	 * URL-encoded values.
	 */
	private void payOrder(final Activity activity, String orderId, String areaId, String productId, String extend,
			final IGHomeApi.Callback callback) {
		StringBuffer sb = new StringBuffer();
		String deviceid = IMEIUtil.getDeviceIdAndroidId(activity);
		String simid = IMEIUtil.getSimId(activity);
		sb.append("areaid=" + areaId).//
				append("&deviceid=" + deviceid).//
				append("&ext=" + extend).//
				append("&gameorder=" + orderId).//
				append("&productid=" + productId).//
				append("&simid=" + simid).//
				append("&userid=" + userid);
		String plain = getChannelKey() + sb.toString() + getChannelKey();
		// Lowercasing covers the key and every value, so mixed-case input changes the hash input.
		plain = plain.toLowerCase();
		String sign = MD5Util.md5(plain).toUpperCase();

		String queryString = "areaid=" + EncoderUtil.encode(areaId)
				+ "&productid=" + EncoderUtil.encode(productId)
				+ "&userid=" + EncoderUtil.encode(userid)
				+ "&gameorder=" + EncoderUtil.encode(orderId)
				+ "&deviceid=" + EncoderUtil.encode(deviceid)
				+ "&simid=" + EncoderUtil.encode(simid)
				+ "&ext=" + EncoderUtil.encode(extend);
		GLRequestExecutor.doAsync(new GLPostRequest(getOrderUrl(), queryString, sign) {
			@Override
			protected void onSuccess(Map<?, ?> map) {
				try {
					// A non-JSON or missing body still gives code 0 with an empty map, because
					// json2Map absorbs the parse error. The catch handles a null map or non-string
					// data.
					String dataStr = (String) map.get("data");
					Map<String, String> orderData = json2Map(dataStr);
					doCallback(activity, callback, 0, Constants.getErrorMsg(0),
							orderData);
				} catch (Exception e) {
					e.printStackTrace();
					doCallback(activity, callback, Constants.ERROR_PAY_FAILED,
							Constants.getErrorMsg(Constants.ERROR_PAY_FAILED),
							EMPTY_MAP);
				}
			}

			@Override
			protected void onFailure(Map<?, ?> map) {
				if (map != null && map.get("message") != null) {
					doCallback(activity, callback, Constants.ERROR_SERVER_RETURN, map.get("message").toString(),
							EMPTY_MAP);
				} else {
					doCallback(activity, callback, Constants.ERROR_NETWORK_TIMEOUT,
							Constants.getErrorMsg(Constants.ERROR_NETWORK_TIMEOUT),
							EMPTY_MAP);
				}
			}
		});
	}

	@Override
	public void login(final Activity activity, final IGHomeApi.Callback callback) {
		LogDebugger.println("GHomeOnlineApiBase.login()");
		// The isInitial check runs on the caller's thread, before the login flow moves to the UI
		// thread.
		if (!this.isInitial) {
			doCallback(activity, callback, Constants.ERROR_INIT_NOT_FINISHED, "没有初始化", new HashMap<String, String>());
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					channelLogin(activity, new IGHomeApi.Callback() {
						@Override
						public void callback(int code, String message, Map<String, String> data) {
							// A channel failure is returned as is; on success the channel data
							// becomes the login request parameters.
							if (code != 0) {
								doCallback(activity, callback, code, message, data);
							} else {
								thirdLogin(activity, data, new IGHomeApi.Callback() {
									@Override
									public void callback(final int code, String message, Map<String, String> data) {
										if (code == 0) {
											LoginInfoModel loginInfoModel = new LoginInfoModel();
											loginInfoModel.setUserid(data.get("userid"));
											loginInfoModel.setTicket(data.get("ticket"));
											// This userid is what pay checks for and signs into
											// the order request.
											userid = loginInfoModel.getUserid();
											GamePlus.setLoginInfo(activity, loginInfoModel);

											// The float icon is shown only after the whole login
											// chain succeeds.
											showFloatIcon(activity, true, 999);
										}
										doCallback(activity, callback, code, message, data);
									}
								});
							}
						}
					});
				}
			});
		}
	}

	@Override
	public void logout(final Activity activity, final IGHomeApi.Callback callback) {
		LogDebugger.println("GHomeOnlineApiBase.logout()");
		// Cleared at once, before the channel responds, so pay reports not-logged-in even if
		// logout later fails.
		this.userid = "";
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				channelLogout(activity, new IGHomeApi.Callback() {
					@Override
					public void callback(int code, String message, Map<String, String> data) {
						// The channel's logout result is ignored; GamePlus logout always runs, and
						// its code is what the caller receives.
						GamePlus.my_logout(activity, new LogoutCallback() {
							@Override
							public void callback(int code, String message, Map<String, String> data) {
								showFloatIcon(activity, false, 999);
								doCallback(activity, callback, code, message, data);
							}
						});
					}
				});
			}
		});
	}

	@Override
	public void pay(final Activity activity, final String orderId, final String areaId, final String productId,
			final String extend, final IGHomeApi.Callback callback) {
		LogDebugger.println("GHome.pay() ->orderId=" + orderId
				+ " areaId=" + areaId
				+ " productId=" + productId
				+ " extend=" + extend);
		// Echoes the request and the userid at call time. This map is returned for every outcome
		// instead of server or channel data.
		final Map<String, String> retMap = new HashMap<String, String>();
		retMap.put("orderid", orderId);
		retMap.put("areaid", areaId);
		retMap.put("productid", productId);
		retMap.put("extend", extend);
		retMap.put("userid", this.userid);

		// The initialization check comes before the login check, so an uninitialized object always
		// reports ERROR_INIT_NOT_FINISHED.
		if (!this.isInitial) {
			doCallback(activity, callback, Constants.ERROR_INIT_NOT_FINISHED,
					Constants.getErrorMsg(Constants.ERROR_INIT_NOT_FINISHED), retMap);
		} else if (StringUtils.isEmpty(this.userid)) {
			doCallback(activity, callback, Constants.ERROR_USER_NOT_LOGIN,
					Constants.getErrorMsg(Constants.ERROR_USER_NOT_LOGIN), retMap);
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					payOrder(activity, orderId, areaId, productId, extend, new IGHomeApi.Callback() {
						@Override
						public void callback(int code, String message, Map<String, String> data) {
							if (code == 0) {
								// The status check uses "order_id" from the order server, while
								// channelPay receives the whole response map.
								final String ghomeOrderId = data.get("order_id");
								channelPay(activity, data, new IGHomeApi.Callback() {
									@Override
									public void callback(int code, String message, Map<String, String> data) {
										if (code == 0) {
											checkOrderStatus(activity, ghomeOrderId,
													new IGHomeApi.Callback() {
														@Override
														public void callback(int code, String message, Map<String, String> data) {
															// The final code is the status check's result: 0
															// only when the order is confirmed.
															doCallback(activity, callback, code, message, retMap);
														}
													});
										} else {
											doCallback(activity, callback, code, message, retMap);
										}
									}
								});
							} else {
								doCallback(activity, callback, code, message, retMap);
							}
						}
					});
				}
			});
		}
	}
}
