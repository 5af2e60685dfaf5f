/*
 * Supplies default behavior for the IGHomeApi methods, for a concrete channel class to extend.
 * Lifecycle hooks, pay, scanQRCode and showFloatIcon only log, while the ticket, area, product,
 * order and area-login requests are forwarded to GamePlus, on the activity's UI thread whenever an
 * activity is given. Results go through the static doCallback or doToastAndCallback helpers, which
 * rewrite the message through ErrorCodeUtil and deliver it on the UI thread; the overloads that
 * take a record type also pass the code to logReport. doExtend turns role-submit and role-create
 * commands into a signed, encrypted report POST, and switchAccount chains logout into login.
 */
package com.quararex.ghome.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.nornetia.gameplus.GamePlus;
import com.nornetia.gameplus.api.impl.network.GLPostRequest;
import com.nornetia.gameplus.api.impl.network.GLRequestExecutor;
import com.nornetia.gameplus.callback.ConfigurationCallback;
import com.nornetia.gameplus.callback.GetTicketCallback;
import com.nornetia.gameplus.callback.PayCallback;
import com.nornetia.gameplus.config.Config;
import com.nornetia.gameplus.log.LogDebugger;
import com.nornetia.gameplus.log.LogReport;
import com.nornetia.gameplus.util.AlertAndToastUtil;
import com.nornetia.gameplus.util.DESUtil;
import com.nornetia.gameplus.util.EncoderUtil;
import com.nornetia.gameplus.util.ErrorCodeUtil;
import com.nornetia.gameplus.util.SignUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏主页接入API基础实现
 * <p>
 * 本类为接口方法提供默认实现
 * 
 * @see com.quararex.ghome.sdk.common.IGHomeApi
 * 
 */
public abstract class GHomeApiBase implements IGHomeApi {

	/**
	 * Delivers a result to callback, and a null callback is simply skipped. With an activity the
	 * call goes through runOnUiThread, which Android runs at once when already on the UI thread
	 * and queues otherwise; without an activity it runs synchronously on the caller's thread.
	 */
	public static void doCallback(Activity activity, Callback callback,
			int code, String msg, Map<String, String> data) {
		LogDebugger.println("GHomeApiBase.doCallback() -> activity=" + activity
				+ " callback=" + callback + "code=" + code + " msg=" + msg
				+ " data=" + data);
		final int newcode = code;
		// The callback does not get msg as is: it receives whatever ErrorCodeUtil returns for the
		// code's decimal text (for example "-100") combined with msg.
		final String newmsg = ErrorCodeUtil.getMessageByErrorCode(
				String.valueOf(newcode), msg);
		final Callback c = callback;
		final Map<String, String> d = data;
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (null != c)
						c.callback(newcode, newmsg, d);
				}
			});
		} else {
			if (null != c)
				c.callback(newcode, newmsg, d);
		}
	}

	/**
	 * 回调并进行日志记录<br>
	 * 支持成功与失败
	 * 
	 * @param activity
	 * @param callback
	 * @param type
	 *            记录类型
	 * @param indicator
	 *            账户/商品/渠道标识
	 * @param detail
	 *            详细信息
	 * @param code
	 * @param msg
	 * @param data
	 */
	public static void doCallback(Activity activity, Callback callback,
			int type, String indicator, String detail, int code, String msg,
			Map<String, String> data) {
		// The callback may only be queued at this point, so the report below can run before the
		// caller's callback does.
		doCallback(activity, callback, code, msg, data);

		// Nothing is reported for positive codes or for the login and pay cancel codes; see
		// logReport.
		logReport(activity, type, code, indicator, detail);
	}

	/**
	 * 异步提示并回调，callback允许为null
	 * 
	 * @param activity
	 * @param callback
	 * @param code
	 * @param msg
	 * @param data
	 */
	protected static void doToastAndCallback(final Activity activity,
			final Callback callback, int code, String msg,
			final Map<String, String> data) {
		LogDebugger.println("GHomeApiBase.doToastAndCallback() -> code="
				+ code + " msg=" + msg + " data=" + data);

		final int newcode = code;
		final String newmsg = ErrorCodeUtil.getMessageByErrorCode(
				String.valueOf(newcode), msg);
		// Follows the same delivery rule as doCallback, but with an activity it first shows the
		// rewritten message in the style ErrorCodeUtil assigns to the code. With a null activity
		// no message is shown.
		if (activity != null) {
			AlertAndToastUtil.showMessage(activity, newmsg,
					ErrorCodeUtil.getTypeByErrorCode(String.valueOf(code)));
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (null != callback)
						callback.callback(newcode, newmsg, data);
				}
			});
		} else {
			if (null != callback)
				callback.callback(newcode, newmsg, data);
		}
	}

	/**
	 * 提示并回调，并进行日志记录<br>
	 * 支持成功与失败
	 * 
	 * @param activity
	 * @param callback
	 * @param type
	 *            记录类型
	 * @param indicator
	 *            账户/商品/渠道标识
	 * @param detail
	 *            详细信息
	 * @param code
	 * @param msg
	 * @param data
	 */
	public static void doToastAndCallback(Activity activity,
			Callback callback, int type, String indicator, String detail,
			int code, String msg, Map<String, String> data) {
		// Keeps the same order as the logging doCallback: the report is issued right after the
		// message is shown and the callback is posted.
		doToastAndCallback(activity, callback, code, msg, data);

		logReport(activity, type, code, indicator, detail);
	}

	/**
	 * Endpoint that doExtend uses for role-data reports.
	 */
	private static final String getReportUrl() {
		return Config.DOMAIN + "/v1/account/reportRole";
	}

	// 只上报失败结果，登录取消和支付取消除外
	public static void logReport(Activity activity, int type, int code,
			String indicator, String detail) {
		// Positive event codes are never reported. Zero and every other negative code, including
		// the QR success codes, are reported.
		if (code != Constants.ERROR_CODE_LOGIN_CANCEL && code != Constants.ERROR_PAY_CANCEL && code <= 0)
			LogReport.logReport(activity, type, code, indicator, detail);
	}

	@Override
	public void checkOrder(final Activity activity, final Callback callback) {
		GamePlus.checkOrderToComplete(activity, new PayCallback() {

			@Override
			public void callback(int code, String msg, Map<String, String> data) {
				// Any other code, failures included, reaches the caller as 0 with "没有未完成订单", and
				// the original msg is dropped.
				if (code == Constants.ERROR_GUEST_ORDERID_NOT_FINISH) {
					LogDebugger.println("GamePlus.checkOrderToComplete有未完成订单");
					// Passes the unfinished-order code and GamePlus's message through unchanged.
					// This path uses the non-logging doCallback, so nothing is sent to LogReport.
					doCallback(activity, callback, code, msg, data);
				} else {
					int completeCode = 0;
					doCallback(activity, callback, completeCode, "没有未完成订单",
							data);
				}
			}

		});
	}

	/**
	 * 默认实现
	 */
	@Override
	public void create(Activity activity) {
		LogDebugger.println("GHomeApiBase.create()");
	}

	/**
	 * 默认实现<br>
	 * 对于未实现的方法请求，统一“该方法不支持”
	 */
	@Override
	public void doExtend(Activity activity, int command,
			Map<String, String> params, Callback callback) {
		// Only commands 1003 and 1007 are handled; each validates params, answers success and then
		// sends a role report. Every other command gets ERROR_OPERATION_NOT_SUPPORTED.
		LogDebugger.println("GHomeApiBase.doExtend() ->command=" + command
				+ " params=" + params);

		// These are filled by the 1003 or 1007 branch and consumed by the report step below; for
		// other commands they stay at their initial values and the report step is skipped.
		Boolean isPostCidsosoEventAndShareData = false;
		String action2evt = "";
		String areaId = "";
		String roleLevel = "";
		String roleName = "";

		Map<String, String> data = new HashMap<String, String>();

		// 1003：提交扩展数据
		if (command == 1003) {
			if (params == null) {
				doCallback(activity, callback,
						Constants.ERROR_PARAMS_ERROR,
						Constants.getErrorMsg(Constants.ERROR_PARAMS_ERROR),
						new HashMap<String, String>());
				return;
			}
			// Removing ucAction changes the caller's params map; the role fields come only from
			// the data entry.
			String ucAction = params.remove("ucAction");
			String data1 = params.get("data");
			JSONObject json = null;
			try {
				// A missing or unparsable data entry leaves json null, and the caller then gets
				// ERROR_PARAMS_ERROR.
				json = new JSONObject(data1);
			} catch (JSONException | NullPointerException e) {
				e.printStackTrace();
			}
			if (json == null) {
				doCallback(activity, callback,
						Constants.ERROR_PARAMS_ERROR,
						Constants.getErrorMsg(Constants.ERROR_PARAMS_ERROR),
						new HashMap<String, String>());
				return;
			}
			// optString yields an empty string for a missing key, so a data value of "{}" still
			// passes validation and reports empty fields.
			areaId = json.optString("zoneId");
			roleLevel = json.optString("roleLevel");
			roleName = json.optString("roleName");
			LogDebugger.println("GHomeApiBase.doExtend() ->json after delete ucAction : "
					+ json);
			// 参数合法，开启角色信息上报
			isPostCidsosoEventAndShareData = true;
			// A from value of 2 marks a submitted extend-data report; the 1007 branch uses 1.
			action2evt = "2";
			LogDebugger.println("GHomeApiBase.doExtend()->SUBMIT_EXTEND_DATA");
			// Success is returned before the report is sent, so report failures never reach the
			// caller.
			doCallback(activity, callback, Constants.ERROR_CODE_SUCCESS, "",
					data);
		// 1007：创建新角色
		} else if (command == 1007) {

			if (params == null) {
				doCallback(activity, callback,
						Constants.ERROR_PARAMS_ERROR,
						Constants.getErrorMsg(Constants.ERROR_PARAMS_ERROR),
						new HashMap<String, String>());
				return;
			}
			String ucAction = params.remove("ucAction");
			String data2 = params.get("data");
			JSONObject json = null;
			try {
				json = new JSONObject(data2);
			} catch (JSONException | NullPointerException e) {
				e.printStackTrace();
			}
			if (json == null) {
				doCallback(activity, callback,
						Constants.ERROR_PARAMS_ERROR,
						Constants.getErrorMsg(Constants.ERROR_PARAMS_ERROR),
						new HashMap<String, String>());
				return;
			}
			areaId = json.optString("zoneId");
			roleLevel = json.optString("roleLevel");
			roleName = json.optString("roleName");
			LogDebugger.println("GHomeApiBase.doExtend() ->json after delete ucAction : "
					+ json);
			// 参数合法，开启角色信息上报
			isPostCidsosoEventAndShareData = true;
			// A from value of 1 marks role creation.
			action2evt = "1";
			LogDebugger.println("GHomeApiBase.doExtend()->CREATE_NEW_ROLE");
			doCallback(activity, callback, Constants.ERROR_CODE_SUCCESS, "",
					data);
		}

		if (isPostCidsosoEventAndShareData) {
			// The signed text lists the fields alphabetically with raw values. For example,
			// command 1007 with zoneId 12, roleLevel 30 and roleName abc gives
			// "areaId=12&from=1&level=30&roleName=abc".
			String valueStr = "areaId=" + areaId + "&from=" + action2evt
					+ "&level=" + roleLevel + "&roleName=" + roleName;

			String sg = SignUtil.sign(valueStr);

			// The posted body uses a different field order and URL-encoded values. It is then
			// encrypted with Config.RANDOM_KEY and sent together with the signature of the raw
			// text.
			String content = "roleName=" + EncoderUtil.encode(roleName)
					+ "&level=" + EncoderUtil.encode(roleLevel) + "&from="
					+ EncoderUtil.encode(action2evt) + "&areaId="
					+ EncoderUtil.encode(areaId);
			String postStr = "";
			try {
				postStr = DESUtil.des3encrypt(content, Config.RANDOM_KEY);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If encryption throws, postStr still refers to the empty literal and the report is
			// skipped.
			if ("" == postStr) {
				return;
			}

			// The request is sent asynchronously, and its success or failure is only logged.
			GLRequestExecutor.doAsync(new GLPostRequest(getReportUrl(), postStr, sg){
				@Override
				protected void onSuccess(Map<?, ?> response) {
					super.onSuccess(response);
					LogDebugger.println("角色信息上报成功");
				}

				@Override
				protected void onFailure(Map<?, ?> response) {
					super.onFailure(response);
					if(null != response && response.size() >0)
						LogDebugger.println("角色信息上报失败："
								+ response.get("message").toString());
				}
			});
			isPostCidsosoEventAndShareData = false;
		}

		// 1003 and 1007 have had their success callback; every other command that did not return
		// early is not supported.
		if (command == 1003 || command == 1007) {
			return;
		}
		// The rejected command is echoed back to the caller under doExtendRequestCommand.
		data.put("doExtendRequestCommand", String.valueOf(command));
		if (null != callback)
			doCallback(activity, callback, Constants.ERROR_OPERATION_NOT_SUPPORTED,
					Constants.getErrorMsg(Constants.ERROR_OPERATION_NOT_SUPPORTED), data);
	}

	/**
	 * 游戏分区配置信息
	 */
	@Override
	public void getAreaConfig(final Activity activity, final Callback callback) {
		LogDebugger.println("GHomeApiBase.getAreaConfig()");

		// Wraps the raw configuration string under the key data and logs with record type 6, using
		// msg as the indicator.
		ConfigurationCallback localCallback = new ConfigurationCallback() {

			@Override
			public void callback(int code, String msg, String result) {
				Map<String, String> data = new HashMap<String, String>();
				data.put("data", result);
				// 6：分区配置记录类型
				doCallback(activity, callback, 6,
						msg, "", code, msg, data);
			}
		};

		// With an activity the GamePlus request starts on the UI thread; otherwise it starts on
		// the caller's thread.
		if (activity != null)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GamePlus.my_getAreaConfiguration(localCallback);
				}
			});
		else
			GamePlus.my_getAreaConfiguration(localCallback);
	}

	/**
	 * 游戏道具配置信息
	 */
	@Override
	public void getProductConfig(final Activity activity, final Callback callback) {
		LogDebugger.println("GHomeApiBase.getProductConfig()");

		// Same pattern as getAreaConfig, except that the record type is 7.
		ConfigurationCallback localCallback = new ConfigurationCallback() {

			@Override
			public void callback(int code, String msg, String result) {
				Map<String, String> data = new HashMap<String, String>();
				data.put("data", result);
				// 7：道具配置记录类型
				doCallback(activity, callback, 7,
						msg, "", code, msg, data);
			}

		};

		if (activity != null)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GamePlus.my_getProductConfiguration(localCallback);
				}
			});
		else
			GamePlus.my_getProductConfiguration(localCallback);

	}

	@Override
	public void getTicket(final Activity activity, final String appId,
			final String areaId, final Callback callback) {
		LogDebugger.println("GHomeApiBase.getTicket() ->appId=" + appId
				+ " areaId=" + areaId);

		// Record type 5; the ticket data map from GamePlus is passed to the caller as received.
		GetTicketCallback localCallback = new GetTicketCallback() {

			@Override
			public void callback(final int code, String msg,
					Map<String, String> data) {
				// 5：票据记录类型
				doCallback(activity, callback, 5,
						msg, "", code, msg, data);
			}
		};

		if (activity != null)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GamePlus.my_getTicket(activity, appId, areaId,
							localCallback);
				}
			});
		else
			GamePlus.my_getTicket(activity, appId, areaId, localCallback);
	}

	/**
	 * 支持基础分区和分组
	 */
	@Override
	public void loginArea(final Activity activity,final String areaId, final String groupId) {
		LogDebugger.println("GHomeApiBase.loginArea() -> areaId=" + areaId);
		// activity is used without a null check, so it must be non-null. The area is set on the UI
		// thread, and this method can return before it is applied.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GamePlus.my_setGameArea(activity, areaId,groupId);
				LogDebugger.println("GHomeApiBase.loginArea() -> end");
			}
		});
	}
	
	@Override
	public void loginArea(final Activity activity,final String areaId) {
		LogDebugger.println("GHomeApiBase.loginArea() -> areaId=" + areaId);
		// Has the same non-null requirement and asynchronous timing as the overload that takes
		// groupId.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GamePlus.my_setGameArea(activity, areaId);
				LogDebugger.println("GHomeApiBase.loginArea() -> end");
			}
		});
	}

	/**
	 * 默认实现<br>
	 * 根据实际情况填充
	 */
	@Override
	public void onActivityResult(Activity activice, final int requestCode,
			final int resultCode, final Intent data) {
		LogDebugger.println("GHomeApiBase.onActivityResult()");
	}

	/**
	 * 默认实现<br>
	 * 根据实际情况填充
	 */
	@Override
	public void onBackPressed(Activity activity) {
		LogDebugger.println("GHomeApiBase.onBackPressed()");
	}

	/**
	 * 默认实现<br>
	 * 根据实际情况填充
	 */
	@Override
	public void onConfigurationChanged(final Activity activity,
			final Configuration config) {
		LogDebugger.println("GHomeApiBase.onConfigurationChanged()");
	}

	/**
	 * 默认实现<br>
	 * 根据实际情况填充
	 */
	@Override
	public boolean onKeyDown(final Activity activity, final int keyCode,
			final KeyEvent event) {
		LogDebugger.println("GHomeApiBase.onKeyDown()");
		// Returning false reports the key as not handled here.
		return false;
	}

	/**
	 * 默认实现<br>
	 * 根据实际情况填充
	 */
	@Override
	public boolean onKeyUp(final Activity activity, final int keyCode,
			final KeyEvent event) {
		LogDebugger.println("GHomeApiBase.onKeyUp()");
		return false;
	}

	/**
	 * 默认实现<br>
	 * 根据实际情况填充
	 */
	@Override
	public void onNewIntent(final Activity activity, final Intent newIntent) {
		LogDebugger.println("GHomeApiBase.onNewIntent()");
	}

	/**
	 * 默认实现<br>
	 * 根据实际情况填充
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		LogDebugger.println("GHomeApiBase.onNewIntent()");
	}

	/**
	 * 默认实现<br>
	 * 根据实际情况填充
	 */
	@Override
	public void onRestoreInstanceState(final Activity activity,
			final Bundle savedInstanceState) {
		LogDebugger.println("GHomeApiBase.onRestoreInstanceState()");
	}

	/**
	 * 默认实现<br>
	 * 根据实际情况填充
	 */
	@Override
	public void onSaveInstanceState(final Activity actyivity,
			final Bundle outState) {
		LogDebugger.println("GHomeApiBase.onSaveInstanceState()");
	}

	/**
	 * 默认实现<br>
	 * 根据实际情况填充
	 */
	@Override
	public void pause(Activity activity) {
		LogDebugger.println("GHomeApiBase.pause()");
	}

	/**
	 * 默认实现，仅记录日志
	 */
	@Override
	public void pay(final Activity activity, final String orderNum,
			final String userGUID, final String userName,
			final String callbackUrl, final Callback callback) {
		// Only logs and never invokes the callback, so a caller waiting on it gets no result
		// unless a subclass overrides it.
		LogDebugger.println("GHomeApiBase.pay() 1");
	}

	/**
	 * 默认实现，仅记录日志
	 */
	public void pay(final Activity activity, final String orderNum,
			final String userGUID, final String userName,
			final String callbackUrl, final String desc,
			final Callback callback) {
		LogDebugger.println("GHomeApiBase.pay() --> 3");
	}

	/**
	 * 默认实现，仅记录日志
	 */
	@Override
	public void pay(final Activity activity, final String orderNum,
			final String userGUID, final String userName,
			final String payFee, final String callbackUrl,
			final String desc, final Callback callback) {
		LogDebugger.println("GHomeApiBase.pay() --> 2");
	}

	/**
	 * 默认实现<br>
	 * 调用补单查询<br>
	 * 注意异步问题
	 */
	@Override
	public void reorder(final Activity activity, final Callback callback) {
		LogDebugger.println("GHomeApiBase.reorder() -> 补单接口");

		// Requires a non-null activity. The order-status check starts on the UI thread, and its
		// result is logged with record type 3.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GamePlus.my_payCheckOrderStatus(activity, new PayCallback() {

					@Override
					public void callback(int code, String msg,
							Map<String, String> data) {
						LogDebugger.println("GamePlus.my_payCheckOrderStatus call");
						// 3：补单记录类型
						doCallback(activity, callback,
								3, msg, "", code,
								msg, data);
					}
				});
			}
		});
	}

	/**
	 * 默认实现<br>
	 * 根据实际情况填充
	 */
	@Override
	public void restart(Activity activity) {
		LogDebugger.println("GHomeApiBase.restart()");
	}

	/**
	 * 默认实现<br>
	 * 根据实际情况填充
	 */
	@Override
	public void resume(Activity activity) {
		LogDebugger.println("GHomeApiBase.resume()");
	}
	
	@Override
	public void scanQRCode(Activity activity, String qrCodeContent,
			Callback callback) {
		LogDebugger.println("GHomeApiBase.scanQRCode()");
	}

	@Override
	public void setGameEngine(final String gameEngine) {
		LogDebugger.println("GHomeApiBase.setGameEngine() -> gameEngine="
				+ gameEngine);
		// Forwarded synchronously on the caller's thread, unlike the request methods above.
		GamePlus.setGameEngine(gameEngine);
		LogDebugger.println("GHomeApiBase.setGameEngine() -> end");
	}

	@Override
	public void setReleaseEnvironment(final boolean release) {
		LogDebugger.println("GHomeApiBase.setReleaseEnvironment() -> release="
				+ release);
		GamePlus.setReleaseEnvironment(release);
		LogDebugger.println("GHomeApiBase.setReleaseEnvironment() -> end");
	}

	@Override
	public void showFloatIcon(Activity context, boolean isShow, int posXRatio) {
		LogDebugger.println("GHomeApiBase.showFloatIcon() ->show=" + isShow
				+ " position=" + posXRatio);
	}

	/**
	 * 默认实现<br>
	 * 根据实际情况填充
	 */
	@Override
	public void start(Activity activity) {
		LogDebugger.println("GHomeApiBase.start()");
	}

	/**
	 * 默认实现<br>
	 * 根据实际情况填充
	 */
	@Override
	public void stop(Activity activity) {
		LogDebugger.println("GHomeApiBase.stop()");
	}

	@Override
	public void switchAccount(final Activity activity, final Callback callback) {
		LogDebugger.println("GHomeApiBase.switchAccount() -> ");
		// login runs once logout calls back, whatever code logout reports; only login's result
		// reaches the caller's callback.
		logout(activity, new Callback() {

			@Override
			public void callback(int code, String msg, Map<String, String> data) {
				login(activity, callback);
				LogDebugger.println("GHomeApiBase.switchAccount() -> end");
			}
		});
	}

}
