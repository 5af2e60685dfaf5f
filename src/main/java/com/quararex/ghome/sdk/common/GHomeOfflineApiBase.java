/*
 * Provides the shared base for channel adapters of a game that can run offline, sending each
 * public call through a GamePlus network probe. Initialize, login and pay each pick an online path
 * (channel hooks, server token check, channel payment) or an offline path (offline hooks, SMS
 * payment). Subclasses set the static market code and version fields in InitParams, and supply
 * ChannelInit, ChannelLogin, ChannelPay and the URL builders. The optional Channel* hooks return
 * true when they report the result themselves; otherwise the base sends a default success. Static
 * state (initFlag, userid, orientation, _initData) gates login and online payment, so initialize
 * must finish before login, and a login must set userid before online pay.
 */
package com.quararex.ghome.sdk.common;

import android.app.Activity;

import com.nornetia.gameplus.GamePlus;
import com.nornetia.gameplus.api.impl.network.GLPostRequest;
import com.nornetia.gameplus.api.impl.network.GLRequestExecutor;
import com.nornetia.gameplus.callback.ConfigurationCallback;
import com.nornetia.gameplus.callback.LogoutCallback;
import com.nornetia.gameplus.callback.SmsPayCallback;
import com.nornetia.gameplus.callback.my_activateCodeCallback;
import com.nornetia.gameplus.callback.my_checkNetworkStatusCallback;
import com.nornetia.gameplus.callback.my_handshakeCallback;
import com.nornetia.gameplus.config.Assembly;
import com.nornetia.gameplus.config.Config;
import com.nornetia.gameplus.log.LogDebugger;
import com.nornetia.gameplus.model.LoginInfoModel;
import com.nornetia.gameplus.util.DESUtil;
import com.nornetia.gameplus.util.JsonUtils;
import com.nornetia.gameplus.util.ManifestUtil;
import com.nornetia.gameplus.util.SignUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class GHomeOfflineApiBase extends GHomeApiBase
{
  /**
   * These fields are static, so every instance of every subclass shares them; subclasses fill them
   * in InitParams, and initialize reads them.
   */
  public static String CHANNEL_MARKET_CODE = "";
  public static String KEY = "";
  public static String ChannelSDKVersion = "";
  /**
   * Becomes true only after the online configuration response parses as JSON; _login and _pay
   * refuse to run while it is false, and destroy resets it.
   */
  public static boolean initFlag = false;
  /**
   * Starts true and is set false only when orientation resolves to 2; nothing here sets it back to
   * true.
   */
  public static boolean isLandscape = true;
  /**
   * Defaults to 1 and may be replaced first by the ORIENTATION manifest meta-data, then by the
   * server configuration; the value 2 clears isLandscape and is passed as a true flag to the
   * activation view.
   */
  public static int orientation = 1;

  /**
   * Raw configuration JSON, stored only when it parses; stays empty when offline or when parsing
   * fails.
   */
  public static String _initData = "";
  /**
   * Null means no online login; it is set only after a successful CheckLoginStatus and cleared by
   * logout, and _pay rejects payment while it is null.
   */
  public static String userid;
  public String gameId = "";

  /**
   * Runs once the configuration step has ended, whichever way it went: with initFlag true it hands
   * off to ChannelInit, otherwise to ChannelOfflineInit, and it reports a default init success
   * (type 1, code 0) when that hook returns false.
   */
  private void _init(final Activity activity, final IGHomeApi.Callback callback)
  {
    LogDebugger.println("GHomeOfflineApiBase._init() " + "->activity=" + activity + ",callback=" + callback + ",initFlag=" + initFlag);

    activity.runOnUiThread(new Runnable()
    {
      public void run()
      {
        if (initFlag) {
          if (!ChannelInit(activity, callback))
            doCallback(activity, callback, 1, "initialize success", "", 0, "初始化成功", new HashMap<String, String>());
        }
        else if (!ChannelOfflineInit(activity, callback))
          doCallback(activity, callback, 1, "initialize success", "", 0, "初始化成功", new HashMap<String, String>());
      }
    });
  }

  /**
   * Online login path; it rejects with ERROR_INIT_NOT_FINISHED until initialize has fetched
   * configuration, then delegates entirely to ChannelLogin and returns its result.
   */
  private boolean _login(Activity activity, IGHomeApi.Callback callback)
  {
    LogDebugger.println("GHomeOfflineApiBase._login() ->activity=" + activity + ",callback=" + callback + ",initFlag=" + initFlag);

    if (!initFlag) {
      doCallback(activity, callback, Constants.ERROR_INIT_NOT_FINISHED, "没有初始化", new HashMap<String, String>());
      return false;
    }

    return ChannelLogin(activity, callback);
  }

  /**
   * Offline login path, taken when the network probe fails; it does not check initFlag. Unless
   * ChannelOfflineLogin handles it, it reports login success flagged offline=1 without setting
   * userid, and it returns true either way.
   */
  private boolean _offlinelogin(final Activity activity, IGHomeApi.Callback callback)
  {
    LogDebugger.println("GHomeOfflineApiBase._offlinelogin() " + "->activity=" + activity + ",callback=" + callback + ",initFlag=" + initFlag);

    if (!ChannelOfflineLogin(activity, callback)) {
      Map<String, String> params = new HashMap<String, String>();
      params.put("offline", "1");
      doCallback(activity, callback, 2, "login success", "", 0, "登录成功", params);
    }

    return true;
  }

  /**
   * Online payment checks two things in order: initialization first, then login, shown by a
   * non-null userid. Only then does it call ChannelPay, whose return value is ignored.
   */
  private void _pay(Activity activity, String orderId, String areaId, String productId, String itemName, String money, String extend, IGHomeApi.Callback callback)
  {
    LogDebugger.println("GHomeOfflineApiBase._pay() ->activity=" + activity + "orderId=" + orderId + " areaId=" + areaId + " productId=" + productId + " extend=" + extend + "callback=" + callback);

    if (!initFlag) {
      doCallback(activity, callback, Constants.ERROR_INIT_NOT_FINISHED, "没有初始化", new HashMap<String, String>());
      return;
    }

    if (userid == null) {
      doToastAndCallback(activity, callback, Constants.ERROR_USER_NOT_LOGIN, Constants.getErrorMsg(Constants.ERROR_USER_NOT_LOGIN), new HashMap<String, String>());
      return;
    }

    ChannelPay(activity, orderId, areaId, productId, itemName, money, extend, callback);
  }

  /**
   * Offline payment skips the init and login checks. When ChannelOfflinePay declines, it falls
   * back to GamePlus SMS payment, whose code, message and data go straight to doToastAndCallback.
   */
  private void _payOffline(final Activity activity, final String orderId, final String areaId, final String productId, final String itemName, final String money, final String extend, final IGHomeApi.Callback callback)
  {
    LogDebugger.println("GHomeOfflineApiBase._payOffline() " + "->activity=" + activity + "orderId=" + orderId + " areaId=" + areaId + " productId=" + productId + " extend=" + extend + "callback=" + callback);

    activity.runOnUiThread(new Runnable()
    {
      public void run() {
        if (!ChannelOfflinePay(activity, orderId, areaId, productId, itemName, money, extend, callback))
          GamePlus.my_smsPayInGameProduct(activity, productId, itemName, money, new SmsPayCallback()
          {
            public void callback(SmsPayCallback.SMSTYPE type, int code, String message, Map<String, String> data)
            {
              doToastAndCallback(activity, callback, code, message, data);
            }
          });
      }
    });
  }

  /**
   * Default no-op teardown hook; destroy ignores its return value.
   */
  public boolean ChannelDestory(Activity activity)
  {
    return false;
  }

  public abstract boolean ChannelInit(Activity activity, IGHomeApi.Callback callback);

  public abstract boolean ChannelLogin(Activity activity, IGHomeApi.Callback callback);

  /**
   * The optional hooks below default to false, meaning not handled; a subclass returning true
   * takes over reporting to the callback for that step.
   */
  public boolean ChannelOfflineInit(Activity activity, IGHomeApi.Callback callback)
  {
    return false;
  }

  public boolean ChannelOfflineLogin(Activity activity, IGHomeApi.Callback callback)
  {
    return false;
  }

  public boolean ChannelOfflinePay(Activity activity, String orderId, String areaId, String productId, String itemName, String money, String extend, IGHomeApi.Callback callback)
  {
    return false;
  }

  public abstract boolean ChannelPay(Activity activity, String orderId, String areaId, String productId, String itemName, String money, String extend, IGHomeApi.Callback callback);

  /**
   * Called after logout success has already been reported, and its return value is ignored.
   */
  public boolean Channelogout(Activity activity, IGHomeApi.Callback callback)
  {
    return false;
  }

  /**
   * Checks a channel token with the server and turns the response into a login result: a handshake
   * comes first, then a signed POST to the URL built by getChannleLoginUrl. Every outcome arrives
   * later through callback with type 2, so the returned true only means the check was started.
   */
  public boolean CheckLoginStatus(final Activity activity, final String tocken, final IGHomeApi.Callback callback)
  {
    // The token is masked in the log; only its presence is shown.
    LogDebugger.println("GHomeOfflineApiBase.CheckLoginStatus() ->activity=" + activity + ", tocken=" + (tocken == null ? null : "***"));

    GamePlus.my_handshake(activity, new my_handshakeCallback()
    {
      public void callback(Map<?, ?> m) {
        // The handshake counts as successful only when code is exactly the string "0"; anything
        // else, including a null map, is reported as a network timeout.
        if ((m == null) || (m.get("code") == null) || (!"0".equals(m.get("code")))) {
          doToastAndCallback(activity, callback, 2, Constants.getErrorMsg(Constants.ERROR_NETWORK_TIMEOUT), "", Constants.ERROR_NETWORK_TIMEOUT, Constants.getErrorMsg(Constants.ERROR_NETWORK_TIMEOUT), new HashMap<String, String>());
          return;
        }

        // The plaintext payload has the form deviceid=<device id>; the signature is computed over
        // this plaintext before it is encrypted.
        String send = "deviceid=" + GamePlus.getDeviceId(activity);

        String sign = SignUtil.sign(new String[] { send });
        String ret = "";
        // An encryption failure is only printed; ret stays empty and the request is still sent.
        try {
          ret = DESUtil.des3encrypt(send, Config.RANDOM_KEY);
        } catch (Exception e) {
          e.printStackTrace();
        }
        // The request body is empty; the token and the encrypted device id reach the server only
        // through the subclass-built URL, with sign passed alongside.
        GLRequestExecutor.doAsync(new GLPostRequest(getChannleLoginUrl(tocken, ret), "", sign)
        {
          @Override
          protected void onFailure(Map<?, ?> map)
          {
            // A server-supplied message is reported as ERROR_SERVER_RETURN; without one the
            // failure is treated as a network timeout.
            if ((map != null) && (map.get("message") != null))
              doToastAndCallback(activity, callback, 2, Constants.getErrorMsg(Constants.ERROR_SERVER_RETURN) + ":" + map.toString(), "", Constants.ERROR_SERVER_RETURN, map.get("message").toString(), new HashMap<String, String>());
            else
              doToastAndCallback(activity, callback, 2, Constants.getErrorMsg(Constants.ERROR_NETWORK_TIMEOUT), "", Constants.ERROR_NETWORK_TIMEOUT, Constants.getErrorMsg(Constants.ERROR_NETWORK_TIMEOUT), new HashMap<String, String>());
          }

          @Override
          protected void onSuccess(Map<?, ?> map)
          {
            Map<String, String> params = new HashMap<String, String>();

            String dataStr = "";
            try
            {
              // Any exception from here on (null data, bad JSON, missing fields) falls into the
              // catch below and is reported as ERROR_LOGIN_FAILED.
              dataStr = (String)map.get("data");
              LogDebugger.println("GHomeOfflineApiBase.CheckLoginStatus() ->dataStr length=" + (dataStr == null ? 0 : dataStr.length()));

              LoginInfoModel m = (LoginInfoModel)JsonUtils.bindData(dataStr, LoginInfoModel.class);

              final String phone = m.getPhone();
              final String ticket = m.getTicket();
              String activation = m.getActivation();
              String userid = m.getUserid();
              // When the model's userid is empty, user_id is read straight from the raw JSON;
              // getString throws if it is absent, which ends in login failure. The local variable
              // shadows the static field, so the static one is assigned explicitly below.
              if (userid.equals("")) {
                JSONObject obj = new JSONObject(dataStr);
                userid = obj.getString("user_id");
              }
              final String auserid = userid;

              // GamePlus gets only the userid and ticket, and it gets them before activation is
              // resolved, so a cancelled activation still leaves this login info set.
              LoginInfoModel info = new LoginInfoModel();
              info.setUserid(auserid);
              info.setTicket(ticket);
              GamePlus.setLoginInfo(activity, info);

              // An activation value of "1" puts the activation-code view in front of login
              // completion; the static userid is set only if the user does not cancel.
              if ("1".equals(activation))
              {
                GamePlus.my_activateView(activity, new my_activateCodeCallback()
                {
                  public void callback(int code, Map<?, ?> map) {
                    Map<String, String> params = new HashMap<String, String>();
                    // Only ERROR_CODE_LOGIN_CANCEL counts as cancel; any other code is treated as
                    // successful activation.
                    if (code == Constants.ERROR_CODE_LOGIN_CANCEL)
                      doToastAndCallback(activity, callback, Constants.ERROR_CODE_LOGIN_CANCEL, Constants.getErrorMsg(Constants.ERROR_CODE_LOGIN_CANCEL), params);
                    else {
                      LogDebugger.println("GHomeOffline.login() activeCode " + "callback code=" + map.get("code"));

                      params.put("phone", phone);
                      params.put("ticket", ticket);
                      params.put("userid", auserid);

                      // This line and the matching one in the else branch are the only places that
                      // set userid, which unlocks online pay.
                      GHomeOfflineApiBase.userid = auserid;

                      doCallback(activity, callback, 2, "activate and login success", "", 0, "激活并登陆成功", params);
                    }
                  }
                }
                , false, orientation == 2);
              }
              else
              {
                params.put("phone", phone);
                params.put("ticket", ticket);
                params.put("userid", auserid);

                GHomeOfflineApiBase.userid = auserid;
                doCallback(activity, callback, 2, "login success", "", 0, "登陆成功", params);
              }
            } catch (Exception e) {
              e.printStackTrace();
              doToastAndCallback(activity, callback, 2, Constants.getErrorMsg(Constants.ERROR_LOGIN_FAILED), "", Constants.ERROR_LOGIN_FAILED, Constants.getErrorMsg(Constants.ERROR_LOGIN_FAILED), new HashMap<String, String>());
            }
          }
        });
      }
    });
    return true;
  }

  public abstract String getChannelOrderUrl();

  public abstract String getChannleLoginUrl(String ticket, String deviceId);

  /**
   * Returns an empty string until an online configuration has been parsed.
   */
  public String getInitData()
  {
    return _initData;
  }

  /**
   * Called at the start of every initialize, before the static market code and version fields are
   * read.
   */
  public abstract void InitParams();

  /**
   * Stops the SMS payment module and clears initFlag on the UI thread, so the next initialize runs
   * the full sequence again; userid is not cleared.
   */
  @Override
  public void destroy(final Activity activity)
  {
    LogDebugger.println("GHomeOfflineApiBase.destroy()->activity=" + activity);
    activity.runOnUiThread(new Runnable() {
      public void run() {
        GamePlus.my_smsPayExit(activity);
        initFlag = false;
        ChannelDestory(activity);
      }
    });
  }

  @Override
  public String getChannelCode() {
    LogDebugger.println("GHomeOfflineApiBase.getChannelCode() ->channelcode=" + CHANNEL_MARKET_CODE);
    return CHANNEL_MARKET_CODE;
  }

  @Override
  public void initialize(final Activity activity, final String gameId, final IGHomeApi.Callback callback)
  {
    LogDebugger.println("GHomeOfflineApiBase.initialize() " + "-> activity=" + activity + "GHome Core SDK Version=3.5.0.3" + "GHome SDK Version=3.5.0.3" + "channelSDK=" + ChannelSDKVersion + "gameId=" + gameId + "callback=" + callback);

    // Must run first, because the static values it sets are pushed to GamePlus below.
    InitParams();

    this.gameId = gameId;

    GamePlus.isOfflineGame = true;

    activity.runOnUiThread(new Runnable()
    {
      public void run() {
        // A repeat call after a successful initialize sends a code-0 callback at once, without
        // re-running the network check or the channel hooks.
        if (initFlag) {
          doCallback(activity, callback, 0, "", new HashMap<String, String>());
        }
        else {
          GamePlus.setMarketCode(CHANNEL_MARKET_CODE);
          GamePlus.setSdkVersion("3.5.0.3");
          GamePlus.setChannelSdkVersion(ChannelSDKVersion);

          GamePlus.my_initGame(activity, gameId);

          my_checkNetworkStatusCallback networkcallback = new my_checkNetworkStatusCallback()
          {
            public void callback(Map m)
            {
              // A reachable network leads to the configuration fetch; otherwise _init runs with
              // initFlag false, which selects the offline init hook.
              if ((m != null) && (m.get("code") != null) && ("0".equals(m.get("code"))))
              {
                GamePlus.my_getAppConfiguration(activity, CHANNEL_MARKET_CODE, new ConfigurationCallback()
                {
                  public void callback(int code, String message, String data)
                  {
                    LogDebugger.println("GHomeOffline.initialize() -> " + data);
                    // A missing or non-numeric ORIENTATION entry is only printed and leaves the
                    // previous orientation in place.
                    try {
                      orientation = Integer.parseInt(ManifestUtil.getMetaData(activity, "ORIENTATION"));
                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                    LogDebugger.println("GHomeOfflineApiBase.initialize() -> orientation=" + orientation);
                    try
                    {
                      // Invalid JSON jumps to the catch, which calls _init with initFlag still
                      // false, the same as being offline. For example,
                      // {"log_enable":1,"orientation":2} turns logging on, sets orientation to 2
                      // and clears isLandscape.
                      JSONObject jObject = new JSONObject(data);
                      _initData = data;

                      int _log_switch = jObject.optInt("log_enable", 0);

                      // The server value overrides the manifest value; when the key is absent, the
                      // manifest value is kept.
                      orientation = jObject.optInt("orientation", orientation);

                      GamePlus.setLogEnabled(_log_switch == 1);
                      if (orientation == 2)
                      {
                        isLandscape = false;
                      }
                      // Setting initFlag before _init is what makes _init pick ChannelInit over
                      // the offline hook.
                      initFlag = true;
                      _init(activity, callback);
                    } catch (Exception e) {
                      if (Assembly.showDebugLog) {
                        e.printStackTrace();
                      }
                      LogDebugger.println("GHomeOffline.initialize() -> error");
                      _init(activity, callback);
                    }
                  }
                });
              }
              else
              {
                LogDebugger.println("GHomeOffline.initialize() -> offline");
                _init(activity, callback);
              }
            }
          };
          GamePlus.my_checkNetworkStatus(activity, networkcallback);
        }
      }
    });
  }

  /**
   * Probes the network and posts the result back to the UI thread. A failed probe goes to offline
   * login, which needs no init; a good probe goes to _login, which requires initFlag.
   */
  @Override
  public void login(final Activity activity, final IGHomeApi.Callback callback)
  {
    LogDebugger.println("GHomeOfflineApiBase.login() ->activity=" + activity + "callback=" + callback);

    activity.runOnUiThread(new Runnable() {
      public void run() {
        my_checkNetworkStatusCallback callbackOnline = new my_checkNetworkStatusCallback()
        {
          public void callback(Map m) {
            if ((m == null) || (m.get("code") == null) || (!"0".equals(m.get("code"))))
            {
              activity.runOnUiThread(new Runnable()
              {
                public void run()
                {
                  _offlinelogin(activity, callback);
                }
              });
            }
            else activity.runOnUiThread(new Runnable()
              {
                public void run() {
                  _login(activity, callback);
                }
              });
          }
        };
        GamePlus.my_checkNetworkStatus(activity, callbackOnline);
      }
    });
  }

  /**
   * Clears userid before anything else, so online pay is rejected right away. Logout success is
   * reported whatever GamePlus returns, because its callback only logs non-zero codes, and
   * Channelogout runs after that report.
   */
  @Override
  public void logout(final Activity activity, final IGHomeApi.Callback callback)
  {
    LogDebugger.println("GHomeOfflineApiBase.logout()" + "->activity=" + activity + "callback=" + callback);
    activity.runOnUiThread(new Runnable() {
      public void run() {
        GHomeOfflineApiBase.userid = null;
        GamePlus.my_logout(activity, new LogoutCallback()
        {
          public void callback(int code, String message, Map<String, String> data)
          {
            if (code != 0)
              LogDebugger.println("GHomeOfflineApiBase.my_logout callback -> code=" + code + " message=" + message);
          }
        });
        doCallback(activity, callback, 4, "logout success", "", 0, "注销成功", new HashMap<String, String>());
        Channelogout(activity, callback);
      }
    });
  }

  /**
   * Probes the network: a failed probe routes to offline SMS payment, which skips the init and
   * login checks, and a good probe routes to _pay. Both are posted back to the UI thread.
   */
  @Override
  public void pay(final Activity activity, final String orderId, final String areaId, final String productId, final String itemName, final String money, final String extend, final IGHomeApi.Callback callback)
  {
    LogDebugger.println("GHomeOfflineApiBase.pay() " + "->activity=" + activity + "orderId=" + orderId + " areaId=" + areaId + " productId=" + productId + ",itemName=" + itemName + ",money=" + money + " extend=" + extend + "callback=" + callback);

    activity.runOnUiThread(new Runnable() {
      public void run() {
        my_checkNetworkStatusCallback callbackOnline = new my_checkNetworkStatusCallback()
        {
          public void callback(Map m) {
            if ((m == null) || (m.get("code") == null) || (!"0".equals(m.get("code"))))
            {
              activity.runOnUiThread(new Runnable()
              {
                public void run()
                {
                  _payOffline(activity, orderId, areaId, productId, itemName, money, extend, callback);
                }
              });
            }
            else activity.runOnUiThread(new Runnable()
              {
                public void run() {
                  _pay(activity, orderId, areaId, productId, itemName, money, extend, callback);
                }
              });
          }
        };
        GamePlus.my_checkNetworkStatus(activity, callbackOnline);
      }
    });
  }
}
