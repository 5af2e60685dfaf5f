/*
 * Checks a server for a newer build of the running app, downloads the package to external storage,
 * verifies its MD5 and hands it to the installer. Two parallel flows exist, chosen by
 * nUpdateModel. Model 1 posts the app's identity to a fixed query endpoint and reads the answer
 * into updateData. Model 2 probes version-control hosts listed in manifest metadata, fetches a
 * JSON document and derives the target version, package URL, size and MD5 into m_ fields. An
 * InitUpgrade or InitUpgradeAsync call must come before startUpdate, startDownload or stopUpdate,
 * because those dispatchers do nothing while nUpdateModel is still 0; progress, results and errors
 * go to one static UpgradeCallback, and EventSubmit receives a report at each stage.
 */
package com.nornetia.gameplus.upgrade;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;

import com.nornetia.gameplus.upgradeutil.HttpUtils;
import com.nornetia.gameplus.upgradeutil.exception.HttpException;
import com.nornetia.gameplus.upgradeutil.http.HttpHandler;
import com.nornetia.gameplus.upgradeutil.http.RequestParams;
import com.nornetia.gameplus.upgradeutil.http.ResponseInfo;
import com.nornetia.gameplus.upgradeutil.http.callback.RequestCallBack;
import com.nornetia.gameplus.upgradeutil.http.client.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so that StartMonitor can run the download watchdog on its own thread. One
 * instance holds all state for an upgrade session, and its fields are read and written from the
 * caller's thread, OkHttp callback threads, the watchdog thread and the main looper.
 */
public class UpgradeUtility extends UtilityBase implements Runnable {
	// 基础控制操作
	private Context appContext;
	/**
	 * Created lazily by getLogger; code should call getLogger rather than read this field, which
	 * stays null until the first call.
	 */
	private Logger myLog = null;
	/**
	 * Last result of CommonUtility.isNetworkAvailable, stored by checkNetworkStatus and by the
	 * area variant of startAutoUpdate; 0 is handled as no network.
	 */
	private int m_networkStates = 0; // 手工更新网络状态
	/**
	 * Client for the package download; startDownloadV1/V2 and stopUpdate set it to null, so the
	 * next download builds a fresh one.
	 */
	private HttpUtils httpUtils = null;
	/**
	 * Client for the model 1 query POST; getUpdateInfoAsync recreates it on demand after
	 * stopUpdate has cleared it.
	 */
	private HttpUtils httpUtilGetUpgradeInfo = null;
	/**
	 * Handle of the running package download, cancelled before a restart and by stopUpdate.
	 */
	private HttpHandler httpHandler = null;
	/**
	 * Handle of the model 1 query request, kept so that stopUpdate can cancel it.
	 */
	private HttpHandler asyncHttpHandler = null;
	/**
	 * Model 2 byte accounting: the start value is the file length when a download starts, and the
	 * end value is the number of bytes added since then, which is what EventSubmit receives.
	 */
	private long g_lStartBytes = 0, g_lEndBytes = 0;
	/**
	 * Last download size sampled by runV2; the watchdog counts a stall when the new sample is not
	 * larger than this one.
	 */
	private long g_lastDownloadCount = 0;
	/**
	 * Stall counter shared by runV1 and runV2; it is reset only when it reaches 10 and a restart
	 * is posted.
	 */
	private int timeCount = 0;
	/**
	 * True from onStart until a model 2 download fails, stops or succeeds; runV2 counts stalls
	 * only while it is set.
	 */
	private boolean g_bDownloadFlag = false; // 下载控制标志
	/**
	 * Written from OkHttp callback threads in CheckVerCtrlUrlAsync when a probe succeeds, and read
	 * by the probing loop so it can stop early.
	 */
	private boolean g_bFindValidUrl = false;
	/**
	 * Static, so every instance shares the callback most recently set by an init, query or
	 * startUpdate call; a later call on any instance redirects all notifications.
	 */
	private static UpgradeCallback myCallback;

	// 版本升清操作过程中使用的数据
	private UpgradeData updateData = new UpgradeData();
	/**
	 * Model 2 result of CommonUtility.checkFileExists for the target file; a value of 2 is handled
	 * as a complete file that only needs verification.
	 */
	private int g_nResumeFile;
	/**
	 * Full path of the package file, built in startUpdateV1/V2. The download, the byte counts and
	 * the stop reports all use it, so it must be set before startDownload runs.
	 */
	private String m_apkFilePath;

	// 系统基础信息
	private Integer m_versionCode;
	/**
	 * versionName of the installed package; model 1 sends it in the query, and model 2 compares it
	 * with m_mustVersionName.
	 */
	private String m_versionName;
	/**
	 * Model 2 target version, chosen by getMustVersion from the matching area's open or test
	 * version; it also forms part of the downloaded file's name.
	 */
	private String m_mustVersionName;
	private String m_packageName;
	// 自动更新操作使用的数据
	private int myNetworkStates = 0;
	/**
	 * Model 1 copy of the API level; model 2 stores the same value in m_osVersion.
	 */
	private Integer osVersion;
	/**
	 * Model 1 counterpart of g_nResumeFile.
	 */
	private int resumeFile;
	/**
	 * Bytes that model 1 reports to EventSubmit. Unlike model 2, this is the whole file length,
	 * not the bytes added in this session.
	 */
	private long totalBytes = 0;
	private long lastDownloadCount = 0;
	/**
	 * Model 1 counterpart of g_bDownloadFlag, read by runV1.
	 */
	private boolean downloadFlag = false;
	/**
	 * Sent as promoter_id only by model 1 and only when non-null; the model 2 inits set it to
	 * null.
	 */
	private String m_promoterID;

	/**
	 * Set to 1 or 2 by the init methods. run, startDownload, startUpdate, stopUpdate and
	 * checkAndInstall read it to choose the V1 or V2 body, and any other value makes them do
	 * nothing.
	 */
	private int nUpdateModel;
	/**
	 * Application label, used as the prefix of the package file name in both models.
	 */
	private String m_appName;
	/**
	 * Public and static, so it is shared by all instances; it is filled from metadata or by
	 * SetDataSubmitUrl.
	 */
	public static String m_dataSubmitUrl = null;
	/**
	 * Shared OkHttp client, created once by getClientInstance; each request derives a client from
	 * it with its own timeouts.
	 */
	private static OkHttpClient m_OkHttpClient;
	/**
	 * Full model 2 download URL, set by CheckDownloadUrl to the primary or backup base plus the
	 * package path; startDownloadV2 refuses to run while it is null or empty.
	 */
	private String m_downloadUrl;
	/**
	 * Primary base URL from the matching versions entry; the field below holds the backup used
	 * when a HEAD check of the primary fails.
	 */
	private String m_pacBaseUrl;
	private String m_pacBaseUrlBak;
	/**
	 * Package path relative to the base URL. The size and MD5 below come from the same pack_info
	 * entry, the one whose version_name equals m_mustVersionName.
	 */
	private String m_pakUrl;
	private String m_pakMd5;
	private long m_pakSize;
	/**
	 * Version-control host used by the model 2 query; it is set by SetVerCtrlUrl or chosen by the
	 * probing methods.
	 */
	private String m_verCtrlUrlUse = null;
	private String m_appID = null;
	private String m_appChannelID = null;
	/**
	 * Hosts read from the VERCTRL_URL_n metadata keys; the size of this list also divides the
	 * query timeout.
	 */
	private ArrayList<String> m_listVerCtrlUrls = new ArrayList<String>();
	private String m_openVersionName;
	private String m_testVersionName;
	private Integer m_osVersion;
	/**
	 * Matched against the ids of each area entry; it stays "default" unless an init receives a
	 * non-empty areaId.
	 */
	private String m_areaID = "default";
	/**
	 * Bound to the main looper, so a restart requested by the watchdog runs on the main thread
	 * rather than on the watchdog thread; a message with arg1 equal to 1 is the only one it acts
	 * on.
	 */
	private Handler myhandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 1:
				myCallback.onResetDownload("onResetDownload");
				startDownload();
				break;
			}
		}
	};

	// 强制设置参数使用标志
	private boolean m_bUseParamConfig = false;
	/**
	 * The Set* methods set these flags, and each flag tells the model 2 inits to keep the supplied
	 * value instead of reading the metadata key. The setters therefore have to be called before
	 * InitUpgrade or InitUpgradeAsync.
	 */
	private boolean m_bUseParamGameId = false;
	private boolean m_bUseParamChannelId = false;
	private boolean m_bUseParamSubmitUrl = false;
	private boolean m_bUseParamVerCtrlUrl = false;

	/**
	 * Only clears the shared submit URL and logs; all other state waits for an init call.
	 */
	public UpgradeUtility() {
		m_dataSubmitUrl = null;
		getLogger().debug("\n***** call UpgradeUtility *****\n");
	}

	/**
	 * Model 1 automatic path. It makes sure both HttpUtils clients exist, then runs the model 1
	 * async init with an AutoUpgradeCallback built from the context, this instance and the network
	 * state; that callback receives the query result.
	 */
	private void AutoUpdateOp(Context context, int nState) {
		if (httpUtils == null)
			httpUtils = new HttpUtils();
		if (httpUtilGetUpgradeInfo == null)
			httpUtilGetUpgradeInfo = new HttpUtils();
		InitUpgradeAsync(context, new AutoUpgradeCallback(context, this,
				nState));
	}

	/**
	 * Model 2 counterpart of the automatic path: same setup, then the model 2 async init with a
	 * fixed 3000 ms budget and the given area.
	 */
	private void AutoUpdateOp(Context context, String areaId, int nState) {
		if (httpUtils == null)
			httpUtils = new HttpUtils();
		if (httpUtilGetUpgradeInfo == null)
			httpUtilGetUpgradeInfo = new HttpUtils();
		InitUpgradeAsync(context, 3000, areaId, new AutoUpgradeCallback(
				context, this, nState));
	}

	/**
	 * Returns -1 only when no primary base URL is known; otherwise it always returns 0 after
	 * choosing m_downloadUrl. It sends a HEAD request to the primary base plus strPakUrl with 1 s
	 * connect, read and write timeouts, then waits on the latch, so the caller blocks until OkHttp
	 * answers on its own thread. A failure or a non-2xx status switches m_downloadUrl to the
	 * backup base plus the same path. For example, a 404 from the primary leaves the backup URL in
	 * place without probing it.
	 */
	private int CheckDownloadUrl(String strPakUrl) {
		if ((m_pacBaseUrl == null) || (m_pacBaseUrl.length() == 0)) {
			getLogger().error("failed to get m_pacBaseUrl !");
			return -1;
		}

		m_downloadUrl = m_pacBaseUrl + strPakUrl;
		// A latch of one turns the enqueued call into a blocking check; both callbacks count it
		// down, and without that await would never return.
		final CountDownLatch checked = new CountDownLatch(1);
		getClientInstance().newBuilder().connectTimeout(1000, TimeUnit.MILLISECONDS).readTimeout(1000, TimeUnit.MILLISECONDS).writeTimeout(1000, TimeUnit.MILLISECONDS).build().newCall(new Request.Builder().url(m_downloadUrl).head().build()).enqueue(new okhttp3.Callback(){
				@Override
				public void onFailure(Call call, IOException e) {
					m_downloadUrl = m_pacBaseUrlBak + strPakUrl;
					checked.countDown();
				}

				@Override
				public void onResponse(Call call, Response response) {
					if (!response.isSuccessful()) {
						m_downloadUrl = m_pacBaseUrlBak + strPakUrl;
					}
					// Closing the response releases the connection to the shared pool; the body of
					// the HEAD reply is never read.
					response.close();
					checked.countDown();
				}
			});
		// An interrupt ends the wait early. The method still returns 0, with whichever URL the
		// callback has set so far.
		try {
			checked.await();
		} catch (InterruptedException e) {
			getLogger().error("CheckDownloadUrl Exception:[" + e.getMessage() + "]");
		}

		return 0;
	}

	/**
	 * Probes the version-control hosts with HEAD requests, starting at a random index and wrapping
	 * around. The total timeout is split per host and clamped to 800..3000 ms; for 5000 ms and
	 * three hosts, each probe gets 1666 ms and the loop sleeps 1866 ms after each one. Probes are
	 * enqueued and not awaited: the loop waits by sleeping and checks g_bFindValidUrl before each
	 * next host. It returns 0 whether or not any host answered, and -2 only for an empty list.
	 */
	private int CheckVerCtrlUrlAsync(int timeout) {
		int nCount = m_listVerCtrlUrls.size();
		if (nCount == 0) {
			return -2;
		}

		g_bFindValidUrl = false;

		timeout /= nCount;
		if (timeout < 800)
			timeout = 800;
		if (timeout > 3000)
			timeout = 3000;

		int nRand = new Random().nextInt(nCount);
		// The first host is preset as a fallback, so m_verCtrlUrlUse still names a listed host
		// when every probe fails.
		m_verCtrlUrlUse = m_listVerCtrlUrls.get(0);
		for (int i = nRand; i < nRand + nCount; i++) {
			if (g_bFindValidUrl)
				return 0;
			// Wraps the index around the list: with three hosts and nRand 2, i runs 2, 3, 4 and
			// the real indices are 2, 0, 1.
			int nRealIndex = i;
			if (nRealIndex >= nCount)
				nRealIndex -= nCount;
			final String strUrl = m_listVerCtrlUrls.get(nRealIndex);

			OkHttpClient client = getClientInstance().newBuilder()
					.connectTimeout(timeout, TimeUnit.MILLISECONDS)
					.readTimeout(timeout, TimeUnit.MILLISECONDS)
					.writeTimeout(timeout, TimeUnit.MILLISECONDS).build();
			Request request = new Request.Builder().url(strUrl).head().build();
			getLogger().debug(
					"now checking url: " + strUrl + "  at index " + (nRealIndex + 1));
			client.newCall(request).enqueue(new okhttp3.Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					getLogger().error(
							"Disable: " + strUrl + " [" + e.getMessage() + "]");
				}

				@Override
				public void onResponse(Call call, Response response) {
					if (response.isSuccessful()) {
						m_verCtrlUrlUse = strUrl;
						g_bFindValidUrl = true;
						getLogger().debug("Available: " + strUrl);
					} else {
						getLogger().error("Disable: " + strUrl);
					}
				}
			});

			try {
				// Sleeping 200 ms past the probe timeout gives the probe's callback time to set
				// the flag before the next iteration reads it.
				Thread.sleep(timeout + 200);
			} catch (InterruptedException e1) {
				getLogger().error("CheckVerCtrlUrlAsync:  [" + e1.getMessage() + "]");
			}
		}

		return 0;
	}

	/**
	 * Blocking variant. It probes the hosts in the same rotated order with execute(), with the
	 * per-host timeout clamped to 1000..3000 ms, and returns 0 at the first 2xx reply, leaving
	 * that host in m_verCtrlUrlUse. If all probes fail it returns -1 with the last host tried
	 * still in m_verCtrlUrlUse, and it returns -2 for an empty list.
	 */
	private int CheckVerCtrlUrlSync(int timeout) {
		int nCount = m_listVerCtrlUrls.size();
		if (nCount == 0) {
			return -2;
		}

		timeout /= nCount;
		if (timeout < 1000)
			timeout = 1000;
		if (timeout > 3000)
			timeout = 3000;

		int nRand = new Random().nextInt(nCount);
		for (int i = nRand; i < nRand + nCount; i++) {
			int nRealIndex = i;
			if (nRealIndex >= nCount)
				nRealIndex -= nCount;
			String strUrl = m_listVerCtrlUrls.get(nRealIndex);
			// Assigned before the attempt, so a run where every probe fails still leaves a host
			// from the list in place.
			m_verCtrlUrlUse = strUrl;

			try {
				OkHttpClient client = getClientInstance().newBuilder()
						.connectTimeout(timeout, TimeUnit.MILLISECONDS)
						.readTimeout(timeout, TimeUnit.MILLISECONDS)
						.writeTimeout(timeout, TimeUnit.MILLISECONDS).build();
				Request request = new Request.Builder().url(strUrl).head()
						.build();
				getLogger().debug(
						"now checking url: " + strUrl + "  at index "
								+ (nRealIndex + 1));
				Response response = client.newCall(request).execute();
				if (response.isSuccessful()) {
					getLogger().debug("Available: " + strUrl);
					return 0;
				} else {
					getLogger().error("Disable: " + strUrl);
				}
			} catch (IOException e) {
				getLogger().error(
						"Disable: " + strUrl + " [" + e.getMessage() + "]");
			}
		}

		return -1;
	}

	/**
	 * Model 1 blocking init. It reads package info and manifest metadata, registers the app's
	 * identity with EventSubmit, then runs the query on the calling thread. It returns 6 when
	 * package info, application info or metadata is missing, and 7 when an update exists but
	 * storage cannot be written or reports no space. Otherwise it returns the getUpdateInfoSync
	 * code: 0 none, 1 forced, 2 optional, 3 server or status error, 4 I/O error, 5 JSON error.
	 */
	private int InitUpgradeSync(Context context, int timeout) {
		Log.e("V1_InitUpgradeSync : SDGUPGRADE_VERSION", "SDG Upgrade Version Info:[2.1.1.1],Timeout[" + timeout + "]");
		EventSubmit.getInstance().Init(context);
		nUpdateModel = 1;
		resumeFile = 0;
		this.appContext = context;
		osVersion = CommonUtility.getAndroidVersion();
		m_packageName = this.appContext.getPackageName();
		PackageInfo packInfo = null;
		ApplicationInfo appInfo = null;
		try {
			packInfo = this.appContext.getPackageManager().getPackageInfo(this.appContext.getPackageName(), 0);
			m_versionName = packInfo.versionName;
			m_versionCode = packInfo.versionCode;
			appInfo = this.appContext.getPackageManager().getApplicationInfo(this.appContext.getPackageName(),PackageManager.GET_META_DATA);
			EventSubmit.getInstance().setAPKCurrentVersion(m_versionName);
		} catch (PackageManager.NameNotFoundException e) {
			getLogger().error("InitUpgrade Name Not Found Exception:[" + e.toString() + "]");
			return 6;
		}
		if (appInfo == null) {
			getLogger().error("InitUpgradeSync Errot:[ApplicationInfo not found]");
			return 6;
		}
		m_appName = (String) this.appContext.getPackageManager().getApplicationLabel(appInfo);
		if (appInfo.metaData == null) {
			getLogger().error("InitUpgradeSync Error:[Metainfo not found]");
			return 6;
		}
		m_appChannelID = appInfo.metaData.getString("APPLICATION_CHANNEL");
		// Bundle.getInt yields 0 for a missing key, so a manifest without the game id sends "0"
		// instead of failing.
		m_appID = String.valueOf(appInfo.metaData.getInt("SD_UPDATE_GAMEID"));
		m_promoterID = appInfo.metaData.getString("APPLICATION_PROMOTERID");
		EventSubmit.getInstance().setStrAppID(m_appID);
		EventSubmit.getInstance().setStrChannelID(m_appChannelID);
		EventSubmit.getInstance().setPackageName(m_packageName);
		getLogger().debug(
				"SyncFunc : appID=[" + m_appID + "]\r\nappName=[" + m_appName
						+ "]\r\nappChannelID=[" + m_appChannelID
						+ "]\r\nversionCode=[" + m_versionCode
						+ "]\r\nversionName=[" + m_versionName
						+ "]\r\nPromoterID=[" + m_promoterID + "]\r\napiLevel=["
						+ osVersion + "]\r\n");
		// StrictMode.setThreadPolicy changes only the calling thread's policy, so it has to run on
		// the thread that makes the blocking request below.
		if (osVersion >= Build.VERSION_CODES.HONEYCOMB) {
			getLogger().debug("Disable setThreadPolicy");
			// 允许在主线程中执行网络操作
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.permitAll().build());
		}
		EventSubmit.getInstance().sendReport("12", "01", "00", "01");
		int ret1 = getUpdateInfoSync(timeout);
		// Only the update-available codes need storage, so the storage check is skipped for 0 and
		// for the error codes.
		if ((ret1 == 1) || (ret1 == 2)) {
			boolean ret2 = CommonUtility.getSdcardWriteAuthority();
			if ((CommonUtility.getSDCardInfo() <= 0) || !ret2) {
				return 7;
			} else {
				return ret1;
			}
		} else {
			return ret1;
		}
	}

	/**
	 * Model 2 blocking init. It fills the identity from setters or metadata, builds the host list,
	 * probes it, and fetches the version-control JSON, all on the calling thread. It returns -1
	 * for missing package info, application info, metadata or hosts, and otherwise the
	 * getVerCtrlInfo code. The probe sleeps after each host, so with several hosts the call can
	 * take several seconds before the query starts.
	 */
	private int InitUpgradeSync(Context context, int timeout, String areaId) {
		getLogger().debug(
				"V2_InitUpgradeSync : SDGUPGRADE_SDK_VERSION:[2.1.1.1],Timeout[" + timeout + "]");
		EventSubmit.getInstance().Init(context);
		nUpdateModel = 2;
		g_nResumeFile = 0;
		this.appContext = context;
		m_osVersion = CommonUtility.getAndroidVersion();
		m_packageName = this.appContext.getPackageName();
		// A null or empty areaId keeps the current area, which is "default" on a new instance.
		if (areaId != null && areaId.length() > 0) {
			m_areaID = areaId;
		}

		PackageInfo packInfo = null;
		ApplicationInfo appInfo = null;
		try {
			packInfo = this.appContext.getPackageManager().getPackageInfo(
					this.appContext.getPackageName(), 0);
			m_versionName = packInfo.versionName;
			m_versionCode = packInfo.versionCode;
			appInfo = this.appContext
					.getPackageManager()
					.getApplicationInfo(this.appContext.getPackageName(),
							PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			getLogger().error(
					"InitUpgradeSync Name Not Found Exception:["
							+ e.toString() + "]");
			return -1;
		}

		if (appInfo == null) {
			getLogger().error("InitUpgradeSync Error:[ApplicationInfo not found]");
			return -1;
		}

		m_appName = (String) this.appContext.getPackageManager().getApplicationLabel(appInfo);
		if (appInfo.metaData == null) {
			// Metadata may be absent only when all four values came from setters; in that case
			// every read below is skipped, so the null bundle is never touched.
			if (m_bUseParamGameId && m_bUseParamChannelId && m_bUseParamSubmitUrl && m_bUseParamVerCtrlUrl)
				getLogger().debug("not need read Metainfo");
			else {
				getLogger().error("InitUpgradeSync Error:[Metainfo not found]");
				return -1;
			}
		}

		if (!m_bUseParamChannelId)
			m_appChannelID = appInfo.metaData.getString("APPLICATION_CHANNEL");
		if (!m_bUseParamGameId)
			m_appID = String.valueOf(appInfo.metaData.getInt("SD_UPDATE_GAMEID"));
		if (!m_bUseParamSubmitUrl)
			m_dataSubmitUrl = appInfo.metaData.getString("SD_DATA_SUBMIT_URL");
		if (!m_bUseParamVerCtrlUrl) {
			// 获取VERCTRL_URL
			int count = 1;
			// Clearing first keeps a repeated init from appending the same hosts a second time.
			m_listVerCtrlUrls.clear();

			// 循环获取url
			while (true) {
				// 获取url
				String url = "VERCTRL_URL_" + count++;
				// Keys are read as VERCTRL_URL_1, VERCTRL_URL_2 and so on, stopping at the first
				// missing or empty one; with keys 1, 2 and 4 present, only the first two hosts are
				// used.
				String sUrl = appInfo.metaData.getString(url);
				if (sUrl == null || sUrl.length() == 0) {
					break;
				}

				getLogger().debug(
						"Find Url in Local XML.  Count: " + (count - 1)
								+ " Url: " + sUrl);
				m_listVerCtrlUrls.add(sUrl);
			}

			if (m_listVerCtrlUrls.size() == 0) {
				getLogger().error("CheckVerCtrlUrl Result: [Empty Url List]");
				return -1;
			}

			// The return code is ignored: even when no probe succeeds, m_verCtrlUrlUse holds the
			// first host and the query goes ahead against it.
			CheckVerCtrlUrlAsync(timeout);
		}

		// Model 2 never sends a promoter id, so any value left from a model 1 init is dropped.
		m_promoterID = null;
		EventSubmit.getInstance().setAPKCurrentVersion(m_versionName);
		EventSubmit.getInstance().setStrAppID(m_appID);
		EventSubmit.getInstance().setStrChannelID(m_appChannelID);
		EventSubmit.getInstance().setPackageName(m_packageName);
		getLogger().debug(
				"SyncFunc : appID=[" + m_appID + "]\r\nappName=[" + m_appName
						+ "]\r\nappChannelID=[" + m_appChannelID
						+ "]\r\nversionName=[" + m_versionName
						+ "]\r\nverCtrlUrlUse=[" + m_verCtrlUrlUse
						+ "]\r\ndataSubmitUrl=[" + m_dataSubmitUrl
						+ "]\r\napiLevel=[" + m_osVersion + "]\r\n");
		if (m_osVersion >= Build.VERSION_CODES.HONEYCOMB) {
			getLogger().debug("Disable setThreadPolicy");
			// 允许在主线程中执行网络操作
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.permitAll().build());
		}

		EventSubmit.getInstance().sendReport("12", "01", "00", "01");
		return getVerCtrlInfo(timeout);
	}

	/**
	 * Starts the download watchdog. run dispatches on nUpdateModel, so this must be called after
	 * an init has set the model.
	 */
	private void StartMonitor() {
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Dispatches on the model; with ret true the file is installed without the MD5 check.
	 */
	private void checkAndInstall(boolean ret) {
		if (nUpdateModel == 1) {
			checkAndInstallV1(ret);
		} else if (nUpdateModel == 2) {
			checkAndInstallV2(ret);
		}
	}

	/**
	 * Checks the model 1 package against the md5 from the query, case-insensitively, and installs
	 * it on a match. The path is rebuilt here from the storage dir, app name and latest version,
	 * so it must match the name startUpdateV1 downloaded to. On a mismatch the file is deleted, so
	 * the next attempt downloads afresh instead of resuming a bad file; an I/O error while hashing
	 * is only reported through onError.
	 */
	private void checkAndInstallV1(boolean ret) {
		String sdcard = CommonUtility.getStorageDir();
		String fn = m_appName + updateData.getLastVersion() + ".apk";
		String fp = sdcard + fn;
		if (ret) {
			CommonUtility.install(this.appContext, fp);
		} else {
			try {
				myCallback.onMD5CheckStart();
				String md5String = CommonUtility.fileMD5(fp);
				if (md5String.compareToIgnoreCase(updateData.getMd5String()) == 0) {
					myCallback.onMD5CheckFinish(true, "更新文件MD5验证成功");
					CommonUtility.install(this.appContext, fp);
				} else {
					EventSubmit.getInstance().sendReport("12", "99", "04","01", "MD5_OK["+ updateData.getMd5String() + "],MD5_NOK["+ md5String + "]");
					myCallback.onMD5CheckFinish(false, "更新文件MD5验证出错");
					File file = new File(fp);
					if (file.delete() == false) {
						myCallback.onError("更新文件MD5验证错误，删除错误文件时失败");
					}
				}
			} catch (IOException e) {
				myCallback.onError("更新文件验证MD5时读文件出错");
			}
		}
	}

	/**
	 * Model 2 counterpart: it checks against m_pakMd5 and uses the file named app name,
	 * underscore, target version, the same name that startUpdateV2 builds.
	 */
	private void checkAndInstallV2(boolean ret) {
		String sdcard = CommonUtility.getStorageDir();
		String fn = m_appName + "_" + m_mustVersionName + ".apk";
		String fp = sdcard + fn;
		if (ret) {
			CommonUtility.install(this.appContext, fp);
		} else {
			try {
				myCallback.onMD5CheckStart();
				String md5String = CommonUtility.fileMD5(fp);
				if (md5String.compareToIgnoreCase(m_pakMd5) == 0) {
					myCallback.onMD5CheckFinish(true, "更新文件MD5验证成功");
					CommonUtility.install(this.appContext, fp);
				} else {
					EventSubmit.getInstance().sendReport("12", "99", "04","01", "MD5_OK[" + m_pakMd5 + "],MD5_NOK["+ md5String + "]");
					myCallback.onMD5CheckFinish(false, "更新文件MD5验证出错");
					File file = new File(fp);
					if (file.delete() == false) {
						myCallback.onError("更新文件MD5验证错误，删除错误文件时失败");
					}
				}
			} catch (IOException e) {
				myCallback.onError("更新文件验证MD5时读文件出错");
			}
		}
	}

	/**
	 * Returns true only when the installed version is strictly lower than the target at the first
	 * dot-separated segment that differs. Digit-only segments compare as numbers and other
	 * segments as case-insensitive strings, so "1.2.3" against "1.10.0" compares 2 < 10 and gives
	 * true. Equal versions, a null argument, or a different segment count such as "1.2" against
	 * "1.2.0" all give false, which means no upgrade.
	 */
	private boolean compareVersion(String curVerName, String mustVerName) {
		if ((curVerName == null) || (mustVerName == null))
			return false;

		String[] curStr = curVerName.split("\\.");
		String[] mustStr = mustVerName.split("\\.");

		int curCount = curStr.length;
		int mustCount = mustStr.length;

		if ((curCount == 0) || (mustCount == 0) || (curCount != mustCount)) {
			return false;
		}

		String curItem;
		String mustItem;
		// 从最高位开始逐段比较
		for (int i = 0; i < curCount; i++) {
			curItem = curStr[i];
			mustItem = mustStr[i];
			if (isDigit(curItem) && isDigit(mustItem)) {
				int curItemNum = Integer.parseInt(curItem);
				int mustItemNum = Integer.parseInt(mustItem);
				if (curItemNum != mustItemNum) {
					if (curItemNum > mustItemNum) {
						return false;
					} else if (curItemNum < mustItemNum) {
						return true;
					}
				} else {
					continue;
				}
			} else {
				if (curItem.compareToIgnoreCase(mustItem) != 0) {
					if (curItem.compareToIgnoreCase(mustItem) > 0) {
						return false;
					} else if (curItem.compareToIgnoreCase(mustItem) < 0) {
						return true;
					}
				} else {
					continue;
				}
			}
		}

		return false;
	}

	/**
	 * Double-checked lazy creation under the class lock. Callers derive per-request clients with
	 * newBuilder, and in OkHttp such clients share the base client's connection pool and
	 * dispatcher.
	 */
	public static OkHttpClient getClientInstance() {
		if (m_OkHttpClient == null) {
			synchronized (UpgradeUtility.class) { // 加锁防止多线程初始化client实例
				if (m_OkHttpClient == null) {
					m_OkHttpClient = new OkHttpClient();
				}
			}
		}
		return m_OkHttpClient;
	}

	/**
	 * A file named sdgUpdateTest.flag in the storage directory switches the target to the area's
	 * test version; without that file the open version is used.
	 */
	private String getMustVersion() {
		String sdcard = CommonUtility.getStorageDir();
		String fn = "sdgUpdateTest.flag";
		String fp = sdcard + fn;
		File f = new File(fp);
		if ((f.isFile() == false) || (f.exists() == false)) {
			return m_openVersionName;
		} else {
			return m_testVersionName;
		}
	}

	/**
	 * Model 2 async query. It sends a GET to the chosen version-control host and posts every
	 * outcome to the main looper, so the callbacks run on the main thread. It reports -3 for a
	 * connection failure, -2 for a non-2xx status, -4 for an unreadable or non-JSON body, and
	 * otherwise parseVerCtrl's 1, 0, -5, -6 or -7. The per-host split is clamped to 1000..3000 ms;
	 * for example, 3000 ms over two hosts gives 1500 ms.
	 */
	private void getUpdateInfoAsync(int timeout, UpgradeCallback callback) {
		int nCount = m_listVerCtrlUrls.size();
		if (nCount > 0)
			timeout /= nCount;
		if (timeout < 1000)
			timeout = 1000;
		if (timeout > 3000)
			timeout = 3000;
		// The callback is stored before the request so that the later download stages reuse it.
		UpgradeUtility.myCallback = callback;

		final Handler okHttpHandler = new Handler(Looper.getMainLooper());
		// Captured before enqueueing, so reports and logs name the host that was actually queried
		// even if m_verCtrlUrlUse changes meanwhile.
		final String strUrl = m_verCtrlUrlUse;
		OkHttpClient client = getClientInstance().newBuilder()
				.connectTimeout(timeout, TimeUnit.MILLISECONDS)
				.readTimeout(timeout, TimeUnit.MILLISECONDS)
				.writeTimeout(timeout, TimeUnit.MILLISECONDS).build();
		final Request request = new Request.Builder().url(strUrl).get().build();
		EventSubmit.getInstance().sendReport("12", "02", "00", "02");
		getLogger().debug("getUpdateInfoAsync, url: " + strUrl);
		client.newCall(request).enqueue(new okhttp3.Callback() {
					@Override
					public void onFailure(Call call, final IOException e) {
						EventSubmit.getInstance().setServerIP(strUrl);
						EventSubmit.getInstance().sendReport("12", "99", "02","02","IOException:" + e.getMessage());
						getLogger().error("getUpdateInfoAsync onFailure: " + e.getMessage());
						okHttpHandler.post(new Runnable() {
									@Override
									public void run() {
										myCallback.onUpgradeInfoResult(
												-3,"getUpdateInfoAsync onFailure: "+ e.getMessage());
									}
								});
					}

					@Override
					public void onResponse(Call call, Response response) {
						final int nCode = response.code();
						if (response.isSuccessful()) {
							try {
								final JSONObject object = new JSONObject(
										response.body().string());
								// parseVerCtrl runs on the OkHttp callback thread and can block
								// there inside CheckDownloadUrl; only its result is handed to the
								// main thread.
								final int nRet = parseVerCtrl(object);
								okHttpHandler.post(new Runnable() {
									@Override
									public void run() {
										switch (nRet) {
										case 0:
											myCallback.onUpgradeInfoResult(0,
													"No Upgrade");
											break;
										case 1:
											myCallback.onUpgradeInfoResult(1,
													"Need Upgrade");
											break;
										case -7:
											myCallback.onUpgradeInfoResult(-7,
													"SDCard Can't Use");
											break;
										case -6:
											myCallback.onUpgradeInfoResult(-6,
													"VER_CTRL JSONException");
											break;
										case -5:
											myCallback.onUpgradeInfoResult(-5,
													"VER_CTRL Content Mistake");
											break;
										}
									}
								});
							} catch (final JSONException e) {
								EventSubmit.getInstance().sendReport("12","99", "02", "01","getUpdateInfoAsync JSONException");
								getLogger().error("getUpdateInfoAsync JSONException: "+ e.getMessage());
								okHttpHandler.post(new Runnable() {
											@Override
											public void run() {
												myCallback.onUpgradeInfoResult(
													-4,"response body JSONException: "+ e.getMessage());
											}
										});
							} catch (final IOException e) {
								EventSubmit.getInstance().sendReport("12","99", "02", "01","getUpdateInfoAsync response body IOException");
								getLogger()
								.error("getUpdateInfoAsync response body IOException: "+ e.getMessage());
								okHttpHandler.post(new Runnable() {
											@Override
											public void run() {
												myCallback.onUpgradeInfoResult(
														-4,"response body IOException: "+ e.getMessage());
											}
										});
							}
						} else {
							EventSubmit.getInstance().setServerIP(strUrl);
							EventSubmit.getInstance().setStrHttpResCode(String.valueOf(nCode));
							EventSubmit.getInstance().sendReport("12", "99", "02", "03");
							getLogger().error("getUpdateInfoAsync response bad code: "+ nCode);
							response.close();
							okHttpHandler.post(new Runnable() {
										@Override
										public void run() {
											myCallback.onUpgradeInfoResult(-2,"getUpdateInfoAsync response bad code: "	+ nCode);
										}
									});
						}
					}
				});
	}

	/**
	 * Model 1 async query. It posts gameid, versionName, versionCode, channel, an optional
	 * promoter_id, a device id when a context is known, and platform 0 as a form body to the query
	 * endpoint. The reply fills updateData, and the callback receives 0 for none, 1 for forced, 2
	 * for optional, 3 for a non-200 status or non-zero rcode, 4 for a transport error, 5 for
	 * malformed JSON, or 7 when an update exists but storage is unusable.
	 */
	private void getUpdateInfoAsync(UpgradeCallback callback) {
		UpgradeUtility.myCallback = callback;
		RequestParams params = new RequestParams();
		List<NameValuePair> bodyParams = new ArrayList<NameValuePair>(1);
		bodyParams.add(new BasicNameValuePair("gameid", m_appID));
		bodyParams.add(new BasicNameValuePair("versionName", m_versionName));
		bodyParams.add(new BasicNameValuePair("versionCode", m_versionCode
				.toString()));
		bodyParams.add(new BasicNameValuePair("channel", m_appChannelID));
		if (m_promoterID != null) {
			bodyParams.add(new BasicNameValuePair("promoter_id", m_promoterID));
		}
		String uniqId = "";
		if (this.appContext != null) {
			uniqId = CommonUtility.getDeviceId(this.appContext);
			bodyParams.add(new BasicNameValuePair("uniqueId", uniqId));
		}
		bodyParams.add(new BasicNameValuePair("platform", "0"));
		params.addBodyParameter(bodyParams);

		if (this.httpUtilGetUpgradeInfo == null) {
			this.httpUtilGetUpgradeInfo = new HttpUtils();
		}

		getLogger()
				.debug("getUpdateInfoASync : url:[http://update.example/update/query]" + ",gameid["
						+ m_appID + "],versionName[" + m_versionName
						+ "],versionCode[" + m_versionCode + "],channel["
						+ m_appChannelID + "],uniqueId[" + uniqId + "]");
		EventSubmit.getInstance().sendReport("12", "02", "00", "02");
		// The handle is kept so that stopUpdate can cancel the query.
		asyncHttpHandler = this.httpUtilGetUpgradeInfo.send(
				HttpRequest.HttpMethod.POST,
				"http://update.example/update/query", params,
				new RequestCallBack<String>() {
					public void onFailure(HttpException error, String msg) {
						EventSubmit.getInstance().sendReport(
								"12",
								"99",
								"02",
								"01",
								"HttpException:"
										+ error.getExceptionCode());
						getLogger().error(
								"getUpdateInfoASync : return 4:[HttpException Msg:"
										+ error.getExceptionCode()
										+ ","
										+ msg
										+ "]");
						UpgradeUtility.myCallback.onUpgradeInfoResult(4, "Http Error:[HttpException Msg:" + error.getExceptionCode() + "," + msg + "]");
					}

					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							if (responseInfo.statusCode == 200) {
								String text = responseInfo.result;
								getLogger().debug("Response:" + text);
								JSONObject json = new JSONObject(text);
								updateData.setRetCode(Integer.valueOf(json.getInt("rcode")));
								updateData.setRetDesc(json.getString("rdesc"));
								EventSubmit.getInstance().setStrHttpResCode(	updateData.getRetCode().toString());
								if (updateData.getRetCode().intValue() == 0) {
									JSONObject data = json.getJSONObject("data");
									// A needUpdate of 0 means no update, and any non-zero isForce
									// marks the update as forced; size is read only when an update
									// exists and is set to zero otherwise.
									updateData.setNeedUpdate(Integer.valueOf(data.getInt("needUpdate")));
									updateData.setForceUpdate(Integer.valueOf(data.getInt("isForce")));
									updateData.setLastVersion(data.getString("latestVersion"));
									updateData.setDownloadUrl(data.getString("downloadUrl"));
									updateData.setMd5String(data.getString("md5"));
									EventSubmit.getInstance().setAPKTargetVersion(updateData.getLastVersion());
									if (updateData.getNeedUpdate().intValue() == 0) {
										EventSubmit.getInstance().sendReport("12","02","00","03");
										updateData.setFileSize(0L);
										getLogger().debug("getUpdateInfoASync : return 0:[No Update]");
										UpgradeUtility.myCallback.onUpgradeInfoResult(0, "No Upgrade");
									} else {
										EventSubmit.getInstance().sendReport("12","02", "00", "04");
										updateData.setFileSize(data.getInt("size"));
										boolean ret = CommonUtility.getSdcardWriteAuthority();
										// Storage is checked before the forced flag, so an
										// unusable SD card takes precedence over both 1 and 2.
										if ((CommonUtility.getSDCardInfo() <= 0)|| (ret == false)) {
											UpgradeUtility.myCallback.onUpgradeInfoResult(7,"SDCard Not Available");
										} else if (updateData.getForceUpdate().intValue() == 0) {
											getLogger().debug("getUpdateInfoASync : return 2:[Not Force Update]");
											getLogger().debug("Not Force Update: download url:[" + updateData.getDownloadUrl() + "]");
											UpgradeUtility.myCallback.onUpgradeInfoResult(2, "Optional Upgrade");
										} else {
											getLogger().debug("getUpdateInfoASync : return 1:[Force Update]");
											getLogger().debug("Force Update: download url:[" + updateData.getDownloadUrl() + "]");
											UpgradeUtility.myCallback.onUpgradeInfoResult(1, "Forced Upgrade");
										}
									}
								} else {
									EventSubmit.getInstance().sendReport(
											"12", "99", "02", "03");
									getLogger()
											.error("getUpdateInfoASync : return 3:[Upgrade Interface return:"
													+ updateData.getRetCode()
													+ "]");
									UpgradeUtility.myCallback
											.onUpgradeInfoResult(
													3,
													"JSON Result code Error:["
															+ updateData
																	.getRetCode()
															+ "]");
								}
							} else {
								EventSubmit.getInstance().sendReport(
										"12",
										"99",
										"02",
										"01",
										"HttpStatusCodeError:"
												+ responseInfo.statusCode);
								getLogger().error(
										"getUpdateInfoASync : return 3:[Http Status Code:"
												+ responseInfo.statusCode + "]");
								UpgradeUtility.myCallback
										.onUpgradeInfoResult(
												3,
												"Http Status code Error:["
														+ responseInfo.statusCode
														+ "]");
							}
						} catch (JSONException e) {
							EventSubmit.getInstance().sendReport("12", "99",
									"02", "01");
							getLogger().error(
									"getUpdateInfoASync : return 5:[Error Msg:"
											+ e.getMessage() + "]");
							UpgradeUtility.myCallback.onUpgradeInfoResult(5,
									"Async JSON Format Error:["
											+ responseInfo.result + "]");
						}
					}
				});
	}

	/**
	 * Blocking model 1 query with Apache HttpClient, on the calling thread. The timeout is
	 * bounded: 0 or a negative value becomes 2000 ms, and anything over 10000 becomes 10000, so
	 * 15000 gives 10000 while 5000 stays. It returns the same codes the async version passes to
	 * its callback, except that storage is checked by InitUpgradeSync instead.
	 */
	private int getUpdateInfoSync(int timeout) {
		if (timeout <= 0)
			timeout = 2000;
		if (timeout > 10000)
			timeout = 10000;
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.socket.timeout", timeout);
		client.getParams().setParameter("http.connection.timeout", timeout);
		client.getParams().setParameter("http.connection-manager.timeout",
				Long.valueOf(0L));
		HttpPost request = new HttpPost(
				"http://update.example/update/query");
		try {
			List<NameValuePair> bodyParams = new ArrayList<NameValuePair>(1);
			bodyParams.add(new BasicNameValuePair("gameid", m_appID));
			bodyParams.add(new BasicNameValuePair("versionName", m_versionName));
			bodyParams
					.add(new BasicNameValuePair("versionCode", m_versionCode
							.toString()));
			bodyParams.add(new BasicNameValuePair("channel", m_appChannelID));
			if (m_promoterID != null) {
				bodyParams
						.add(new BasicNameValuePair("promoter_id", m_promoterID));
			}
			if (this.appContext != null) {
				bodyParams.add(new BasicNameValuePair("uniqueId", CommonUtility
						.getDeviceId(this.appContext)));
			}
			bodyParams.add(new BasicNameValuePair("platform", "0"));
			request.setEntity(new UrlEncodedFormEntity(bodyParams));
			EventSubmit.getInstance().sendReport("12", "02", "00", "02");
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				String strResult = EntityUtils.toString(response.getEntity());
				getLogger().debug("Response:" + strResult);
				JSONObject json = new JSONObject(strResult);
				updateData.setRetCode(Integer.valueOf(json.getInt("rcode")));
				updateData.setRetDesc(json.getString("rdesc"));
				EventSubmit.getInstance().setStrHttpResCode(	updateData.getRetCode().toString());
				if (updateData.getRetCode().intValue() == 0) {
					JSONObject data = json.getJSONObject("data");
					updateData.setNeedUpdate(Integer.valueOf(data.getInt("needUpdate")));
					updateData.setForceUpdate(Integer.valueOf(data.getInt("isForce")));
					updateData.setLastVersion(data.getString("latestVersion"));
					updateData.setDownloadUrl(data.getString("downloadUrl"));
					updateData.setMd5String(data.getString("md5"));
					EventSubmit.getInstance().setAPKTargetVersion(updateData.getLastVersion());
					if (updateData.getNeedUpdate().intValue() == 0) {
						EventSubmit.getInstance().sendReport("12", "02", "00","03");
						updateData.setFileSize(0L);
						getLogger().debug("getUpdateInfoSync : return 0:[No Update]");
						return 0;
					} else {
						updateData.setFileSize(data.getInt("size"));
						EventSubmit.getInstance().sendReport("12", "02","00", "04");
						if (updateData.getForceUpdate().intValue() == 0) {
							getLogger().debug("getUpdateInfoSync : return 2:[Not Force Update]");
							getLogger().debug("Not Force Update: download url:[" + updateData.getDownloadUrl() + "]");
							return 2;
						} else {
							getLogger().debug("getUpdateInfoSync : return 1:[Force Update]");
							getLogger().debug("Force Update: download url:[" + updateData.getDownloadUrl() + "]");
							return 1;
						}
					}
				} else {
					EventSubmit.getInstance().sendReport("12", "99", "02", "03");
					getLogger().error("getUpdateInfoSync : return 3:[Upgrade Interface return:" + updateData.getRetCode() + "]");
					return 3;
				}
			} else {
				EventSubmit.getInstance().sendReport("12", "99", "02", "01","HttpStatusCodeError:" + response.getStatusLine().getStatusCode());
				getLogger().error("getUpdateInfoSync : return 3:[Http Status Code:" + response.getStatusLine().getStatusCode() + "]");
				return 3;
			}
		} catch (IOException e) {
			EventSubmit.getInstance().sendReport("12", "99", "02", "01","IOException:" + e.getMessage());
			getLogger().error("getUpdateInfoSync : return 4:[Error Msg:" + e.getMessage() + "]");
			return 4;
		} catch (JSONException e) {
			EventSubmit.getInstance().sendReport("12", "99", "02", "01","JSONException:" + e.getMessage());
			getLogger().error("getUpdateInfoSync : return 5:[Error Msg:" + e.getMessage() + "]");
		} finally {
			// Runs on every path, since each call builds its own client and must release its
			// connections.
			client.getConnectionManager().shutdown();
		}
		// Reached only after a JSONException, because that catch branch does not return.
		return 5;
	}

	/**
	 * Blocking model 2 query. It sends a GET to m_verCtrlUrlUse with the per-host split of the
	 * timeout clamped to 1000..3000 ms. It returns parseVerCtrl's code for a 2xx JSON body, -2 for
	 * another status, -3 for an I/O error and -4 for a body that is not JSON. With an empty host
	 * list, as after SetVerCtrlUrl, the timeout is not divided; 1500 ms over two hosts becomes 750
	 * and is raised to 1000.
	 */
	private int getVerCtrlInfo(int timeout) {
		int nCount = m_listVerCtrlUrls.size();
		if (nCount > 0)
			timeout /= nCount;
		if (timeout < 1000)
			timeout = 1000;
		if (timeout > 3000)
			timeout = 3000;
		String strUrl = m_verCtrlUrlUse;
		try {
			OkHttpClient client = getClientInstance().newBuilder().connectTimeout(timeout, TimeUnit.MILLISECONDS).readTimeout(timeout, TimeUnit.MILLISECONDS).writeTimeout(timeout, TimeUnit.MILLISECONDS).build();
			Request request = new Request.Builder().url(strUrl).get().build();
			EventSubmit.getInstance().sendReport("12", "02", "00", "02");
			getLogger().debug("getUpdateInfoSync, url: " + strUrl);
			Response response = client.newCall(request).execute();
			int nCode = response.code();
			if (response.isSuccessful()){
				final JSONObject object = new JSONObject(response.body().string());
				return parseVerCtrl(object);
			}
			else {
				EventSubmit.getInstance().setServerIP(strUrl);
				EventSubmit.getInstance().setStrHttpResCode(String.valueOf(nCode));
				EventSubmit.getInstance().sendReport("12", "99", "02", "03");
				getLogger().error("getUpdateInfoSync response bad code: "+ nCode);
				response.close();
				return -2;
			}
		} catch(IOException e) {
			EventSubmit.getInstance().setServerIP(strUrl);
			EventSubmit.getInstance().sendReport("12", "99", "02", "02","IOException:" + e.getMessage());
			getLogger().error("getUpdateInfoSync IOException: "+ e.getMessage());
			return -3;
		} catch (JSONException e) {
			EventSubmit.getInstance().sendReport("12","99", "02", "01","getUpdateInfoSync JSONException");
			getLogger().error("getUpdateInfoSync JSONException: "+ e.getMessage());
			return -4;
		}
	}

	/**
	 * True only for a non-empty run of ASCII digits; "" and "1a" both give false, which sends
	 * compareVersion to string comparison for that segment.
	 */
	private boolean isDigit(String str) {
		return str.matches("[0-9]{1,}");
	}

	/**
	 * An entry that makes getString throw is logged and left out, so the list can be shorter than
	 * the array.
	 */
	private List<String> jsonArrToList(JSONArray arr) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < arr.length(); i++) {
			try {
				list.add(arr.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * Walks the version-control JSON in two passes. The first pass finds the first versions entry
	 * whose channel_id equals the app channel and takes its primary and backup base URLs. Within
	 * that entry's areas it finds the first area whose ids contain m_areaID, where ids may be a
	 * single value or an array, and picks the open or test version. The second pass finds the
	 * packages entry for the same channel and the pack_info entry whose version_name equals that
	 * target, which gives the download URL, size and MD5. The order matters because the second
	 * pass relies on m_mustVersionName from the first.
	 */
	private int parseVerCtrl(JSONObject jsonObject) {
		try {
			JSONArray versArr = jsonObject.getJSONArray("versions");
			JSONArray pacArr = jsonObject.getJSONArray("packages");
			int i = 0;

			// 判断并取得包的baseUrl
			for (; i < versArr.length(); i++) {
				JSONObject version = versArr.getJSONObject(i);
				String channel = version.getString("channel_id");
				if (channel.equals(m_appChannelID)) {
					m_pacBaseUrl = version.getString("base_url");
					m_pacBaseUrlBak = version.getString("backup_base_url");

					JSONArray areas = version.getJSONArray("areas");
					int areaLen = areas.length();

					// 判断并取得新版本号、测试包号
					for (int j = 0; j < areaLen; j++) {
						JSONObject area = areas.getJSONObject(j);
						Object o = area.get("ids");
						// A single id, number or string, is compared by its text, so ids 3 matches
						// an area id of "3".
						if (o instanceof Integer || o instanceof String) {
							String areaStr = o.toString();
							if (areaStr.equals(m_areaID)) {
								m_openVersionName = area.getString("open_version");
								m_testVersionName = area.getString("test_version");
								m_mustVersionName = getMustVersion();
								EventSubmit.getInstance().setAPKTargetVersion(m_mustVersionName);
								break;
							}
						} else if (o instanceof JSONArray) {
							// Array entries are compared as strings through list membership, so
							// one area can serve several area ids.
							List<String> ids = jsonArrToList((JSONArray) o);
							if (ids.contains(m_areaID)) {
								m_openVersionName = area.getString("open_version");
								m_testVersionName = area.getString("test_version");
								m_mustVersionName = getMustVersion();
								EventSubmit.getInstance().setAPKTargetVersion(m_mustVersionName);
								break;
							}
						}

						// Reached only when the current area did not match, because a match breaks
						// out first; on the last entry this means no area matched.
						if (j == areaLen - 1) {
							// 到这里，说明没找到
							EventSubmit.getInstance().sendReport("12", "99","02", "01","parseVerCtrl failed: not found areaID");
							getLogger().error("parseVerCtrl failed: [not found areaID "	+ m_areaID + " in areas]");
							return -5;
						}
					} // end for j

					break;
				}

				// The same last-entry test for channels: a match breaks out before this line, so
				// reaching it on the final entry means the channel is absent.
				if (i == versArr.length() - 1) {
					// 到这里，说明没找到
					EventSubmit.getInstance().sendReport(
							"12",
							"99",
							"02",
							"01",
							"parseVerCtrl failed: not found channelID in versions");
					getLogger()
							.error("parseVerCtrl failed: [not found channelID "
									+ m_appChannelID + " in versions]");
					return -5;
				}
			} // end for i

			// 获取包路径、大小，MD5
			i = 0;
			for (; i < pacArr.length(); i++) {
				JSONObject packageNode = pacArr.getJSONObject(i);
				String channel = packageNode.getString("channel_id");
				if (channel.equals(m_appChannelID)) {
					JSONArray packInfo = packageNode.getJSONArray("pack_info");
					int j = 0;
					for (; j < packInfo.length(); j++) {
						JSONObject pack = packInfo.getJSONObject(j);
						String vname = pack.getString("version_name");
						if (vname.equals(m_mustVersionName)) {
							m_pakUrl = pack.getString("install_package_url");
							// Also chooses between the primary and backup base URL, blocking for
							// up to the HEAD check's timeouts.
							if (CheckDownloadUrl(m_pakUrl) != 0) {
								getLogger().error("m_pacBaseUrl empty");
								return -5;
							}
							m_pakSize = pack.getLong("install_package_size");
							m_pakMd5 = pack.getString("install_package_md5");
							break;
						}
						if (j == packInfo.length() - 1) {
							// 到这里，说明没找到
							EventSubmit
									.getInstance()
									.sendReport("12", "99", "02", "01",
											"parseVerCtrl failed: not found versionName");
							getLogger()
									.error("parseVerCtrl failed: [not found versionName "
											+ m_mustVersionName + " in pack_info]");
							return -5;
						}
					} // end for j

					break;
				}

				if (i == pacArr.length() - 1) {
					// 到这里，说明没找到
					EventSubmit.getInstance().sendReport("12", "99", "02","01","parseVerCtrl failed: not found channelID in packages");
					getLogger().error("parseVerCtrl failed: [not found channelID "+ m_appChannelID + " in packages]");
					return -5;
				}
			} // end for i
		} catch (JSONException e) {
			EventSubmit.getInstance().sendReport("12", "99", "02", "01","parseVerCtrl JSONException");
			getLogger().error("parseVerCtrl JSONException: " + e);
			return -6;
		}

		getLogger().debug("parseVerCtrl : m_mustVersionName=["+ m_mustVersionName + "]\r\nm_pakUrl=[" + m_pakUrl+ "]\r\nm_pakSize=[" + m_pakSize + "]\r\nm_pakMd5=["+ m_pakMd5 + "]\r\n");
		// The target fields stay set even when no upgrade is needed. Returning 1 also requires
		// writable storage with free space; otherwise the result is -7.
		if (compareVersion(m_versionName, m_mustVersionName) == true) {
			boolean ret = CommonUtility.getSdcardWriteAuthority();
			if ((CommonUtility.getSDCardInfo() <= 0) || (ret == false)) {
				return -7;
			}
			EventSubmit.getInstance().sendReport("12", "02", "00", "04");
			return 1;
		} else {
			EventSubmit.getInstance().sendReport("12", "02", "00", "03");
			return 0;
		}
	}

	/**
	 * Acts only for state 0. The button's listener is empty because AlertDialog closes itself when
	 * a button is pressed, and setCancelable(false) keeps a back press from dismissing the dialog.
	 */
	private void showNetworkDlg(Context context, int nStates) {
		if (nStates != 0)
			return;

		new AlertDialog.Builder(context).setTitle("网络不可用")
				.setMessage("请重新连接你的网络").setCancelable(false)
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	/**
	 * Returns null when the package lookup fails.
	 */
	public String GetLocalVersionName(Context ctx) {
		String localVersion = null;
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			localVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return localVersion;
	}

	/**
	 * Public entry for the blocking model 1 init; the return codes are those of InitUpgradeSync.
	 */
	public int InitUpgrade(Context context, int timeout) {
		return InitUpgradeSync(context, timeout);
	}

	/**
	 * Public entry for the blocking model 2 init, which blocks for the host probes and the query.
	 */
	public int InitUpgrade(Context context, int timeout, String areaId) {
		return InitUpgradeSync(context, timeout, areaId);
	}

	/**
	 * Model 2 async init. Validation failures are reported through callback.onUpgradeInfoResult
	 * with -1 on the calling thread before it returns. On success it starts a worker thread that
	 * probes the hosts, unless SetVerCtrlUrl supplied one, and then runs getUpdateInfoAsync, whose
	 * results arrive on the main thread.
	 */
	public void InitUpgradeAsync(Context context, int timeout, String areaId, UpgradeCallback callback) {
		getLogger().debug("V2_InitUpgradeAsync : SDGUPGRADE_SDK_VERSION:[2.1.1.1]");
		EventSubmit.getInstance().Init(context);
		nUpdateModel = 2;
		g_nResumeFile = 0;
		this.appContext = context;
		m_osVersion = CommonUtility.getAndroidVersion();
		m_packageName = this.appContext.getPackageName();
		if (areaId != null && areaId.length() > 0) {
			m_areaID = areaId;
		}

		PackageInfo packInfo = null;
		ApplicationInfo appInfo = null;
		try {
			packInfo = this.appContext.getPackageManager().getPackageInfo(
					this.appContext.getPackageName(), 0);
			m_versionName = packInfo.versionName;
			m_versionCode = packInfo.versionCode;
			appInfo = this.appContext
					.getPackageManager()
					.getApplicationInfo(this.appContext.getPackageName(),
							PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			getLogger().error(
					"InitUpgradeAsync Error:[PackageInfo NameNotFoundException,"
							+ e.toString() + "]");
			callback.onUpgradeInfoResult(-1, "PackageInfo NameNotFoundException");
			return;
		}
		if (appInfo == null) {
			callback.onUpgradeInfoResult(-1, "ApplicationInfo not found");
			getLogger().error("InitUpgradeAsync Error:[ApplicationInfo not found]");
			return;
		}

		m_appName = (String) this.appContext.getPackageManager().getApplicationLabel(appInfo);
		if (appInfo.metaData == null) {
			if (m_bUseParamGameId && m_bUseParamChannelId && m_bUseParamSubmitUrl && m_bUseParamVerCtrlUrl)
				getLogger().debug("not need read Metainfo");
			else {
				callback.onUpgradeInfoResult(-1, "Metainfo not found");
				getLogger().error("InitUpgradeAsync Error:[Metainfo not found]");
				return;
			}
		}

		if (!m_bUseParamChannelId)
			m_appChannelID = appInfo.metaData.getString("APPLICATION_CHANNEL");
		if (!m_bUseParamGameId)
			m_appID = String.valueOf(appInfo.metaData.getInt("SD_UPDATE_GAMEID"));
		if (!m_bUseParamSubmitUrl)
			m_dataSubmitUrl = appInfo.metaData.getString("SD_DATA_SUBMIT_URL");
		if (!m_bUseParamVerCtrlUrl) {
			// 获取VERCTRL_URL
			int count = 1;
			m_listVerCtrlUrls.clear();

			// 循环获取url
			while (true) {
				// 获取url
				String url = "VERCTRL_URL_" + count++;
				String sUrl = appInfo.metaData.getString(url);
				if (sUrl == null || sUrl.length() == 0) {
					break;
				}

				getLogger().debug(
						"Find Url in Local XML.  Count: " + (count - 1)
								+ " Url: " + sUrl);
				m_listVerCtrlUrls.add(sUrl);
			}

			if (m_listVerCtrlUrls.size() == 0) {
				getLogger().error("CheckVerCtrlUrl Result: [Empty Url List]");
				callback.onUpgradeInfoResult(-1, "Empty Url List");
				return;
			}
		}

		m_promoterID = null;
		EventSubmit.getInstance().setAPKCurrentVersion(m_versionName);
		EventSubmit.getInstance().setStrAppID(m_appID);
		EventSubmit.getInstance().setStrChannelID(m_appChannelID);
		EventSubmit.getInstance().setPackageName(m_packageName);
		getLogger().debug(
				"AsyncFunc : appID=[" + m_appID + "]\r\nappName=[" + m_appName
						+ "]\r\nappChannelID=[" + m_appChannelID
						+ "]\r\nversionName=[" + m_versionName
						+ "]\r\nverCtrlUrlUse=[" + m_verCtrlUrlUse
						+ "]\r\ndataSubmitUrl=[" + m_dataSubmitUrl
						+ "]\r\napiLevel=[" + m_osVersion + "]\r\n");
		// The relaxed policy is applied to the caller's thread, while the probes and the query
		// below run on the new worker thread.
		if (m_osVersion >= Build.VERSION_CODES.HONEYCOMB) {
			getLogger().debug("Disable setThreadPolicy");
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.permitAll().build());
		}
		EventSubmit.getInstance().sendReport("12", "01", "00", "01");
		// The url check waits on each host, so it runs with the query off the caller's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!m_bUseParamVerCtrlUrl)
					CheckVerCtrlUrlAsync(timeout);
				getUpdateInfoAsync(timeout, callback);
			}
		}).start();
	}

	/**
	 * Model 1 async init. It reports 6 through the callback when package info, application info or
	 * metadata is missing, then sends the query through HttpUtils; this model has no host list and
	 * no probing.
	 */
	public void InitUpgradeAsync(Context context, UpgradeCallback callback) {
		getLogger().error(
				"V1_InitUpgradeAsync : SDGUPGRADE_VERSION: SDG Upgrade Version Info:[2.1.1.1]");
		EventSubmit.getInstance().Init(context);
		resumeFile = 0;
		nUpdateModel = 1;
		this.appContext = context;
		osVersion = CommonUtility.getAndroidVersion();
		m_packageName = this.appContext.getPackageName();
		PackageInfo packInfo = null;
		ApplicationInfo appInfo = null;
		try {
			packInfo = this.appContext.getPackageManager().getPackageInfo(this.appContext.getPackageName(), 0);
			m_versionName = packInfo.versionName;
			m_versionCode = packInfo.versionCode;
			appInfo = this.appContext.getPackageManager().getApplicationInfo(this.appContext.getPackageName(),	PackageManager.GET_META_DATA);
			EventSubmit.getInstance().setAPKCurrentVersion(m_versionName);
		} catch (PackageManager.NameNotFoundException e) {
			getLogger().error("InitUpgradeAsync Error:[PackageInfo NameNotFoundException," + e.toString() + "]");
			callback.onUpgradeInfoResult(6, "PackageInfo NameNotFoundException");
			return;
		}
		if (appInfo == null) {
			callback.onUpgradeInfoResult(6, "ApplicationInfo not found");
			getLogger().error("InitUpgradeAsync Errot:[ApplicationInfo not found]");
			return;
		}
		m_appName = (String) this.appContext.getPackageManager().getApplicationLabel(appInfo);
		if (appInfo.metaData == null) {
			callback.onUpgradeInfoResult(6, "Metainfo not found");
			getLogger().error("InitUpgradeAsync Error:[Metainfo not found]");
			return;
		}

		m_appChannelID = appInfo.metaData.getString("APPLICATION_CHANNEL");
		m_appID = String.valueOf(appInfo.metaData.getInt("SD_UPDATE_GAMEID"));
		// The promoter id is optional; a missing key leaves it null, and the query then omits
		// promoter_id.
		m_promoterID = appInfo.metaData.getString("APPLICATION_PROMOTERID");
		EventSubmit.getInstance().setStrAppID(m_appID);
		EventSubmit.getInstance().setStrChannelID(m_appChannelID);
		EventSubmit.getInstance().setPackageName(m_packageName);
		getLogger()
				.debug("InitUpgradeAsync : appID=[" + m_appID + "]\r\nappName=[" + m_appName + "]\r\nappChannelID=["
						+ m_appChannelID + "]\r\nversionCode=[" + m_versionCode + "]\r\nversionName=["+ m_versionName + "]\r\nPromoterID=[" + m_promoterID + "]\r\napiLevel=["+ osVersion + "]\r\n");
		if (osVersion >= Build.VERSION_CODES.HONEYCOMB) {
			getLogger().debug("Disable setThreadPolicy");
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.permitAll().build());
		}
		EventSubmit.getInstance().sendReport("12", "01", "00", "01");
		getUpdateInfoAsync(callback);
	}

	/**
	 * Each setter marks its value as supplied, so the model 2 inits skip the matching metadata
	 * key; call them before init.
	 */
	public void SetChannelId(String id) {
		m_bUseParamChannelId = true;
		m_appChannelID = id;
	}

	public void SetDataSubmitUrl(String url) {
		m_bUseParamSubmitUrl = true;
		m_dataSubmitUrl = url;
	}

	public void SetGameId(String id) {
		m_bUseParamGameId = true;
		m_appID = id;
	}

	/**
	 * Skips building and probing the host list entirely, so the list stays empty and the query
	 * timeout is used undivided.
	 */
	public void SetVerCtrlUrl(String url) {
		m_bUseParamVerCtrlUrl = true;
		m_verCtrlUrlUse = url;
	}

	/**
	 * Returns the state from CommonUtility.isNetworkAvailable; the dialog appears only when that
	 * state is 0 and isShowDlg is true.
	 */
	public int checkNetworkStatus(Context context, boolean isShowDlg) {
		m_networkStates = CommonUtility.isNetworkAvailable(context);
		if ((m_networkStates == 0) && (isShowDlg == true))
			showNetworkDlg(context, m_networkStates);

		return m_networkStates;
	}

	public boolean checkWriteSdcard() {
		return CommonUtility.getSdcardWriteAuthority();
	}

	public String getAppChannelID() {
		return m_appChannelID;
	}

	public String getAppID() {
		return m_appID;
	}

	public String getAppName() {
		return m_appName;
	}

	/**
	 * Creates the log4j logger for this class on first use.
	 */
	public Logger getLogger() {
		if (myLog == null)
			myLog = Logger.getLogger(UpgradeUtility.class);

		return myLog;
	}

	/**
	 * Returns the live UpgradeData that the model 1 query fills, so later queries change the
	 * object the caller holds.
	 */
	public UpgradeData getUpdateRet() {
		return updateData;
	}

	public Integer getVersionCode() {
		return m_versionCode;
	}

	public String getVersionName() {
		return m_versionName;
	}

	/**
	 * Watchdog entry point, started by StartMonitor; it loops forever in the body chosen by the
	 * model.
	 */
	public void run() {
		if (nUpdateModel == 1) {
			runV1();
		} else if (nUpdateModel == 2) {
			runV2();
		}
	}

	/**
	 * Polls once a second. While downloadFlag is set, each sample in which the downloaded size has
	 * not grown adds to timeCount; after 10 such samples it posts arg1 1 to myhandler, which
	 * restarts the download on the main thread. timeCount is reset only at 10, so stalls add up
	 * across samples that have progress in between; for example, alternating stalled and moving
	 * seconds trigger a restart after about 20 s.
	 */
	public void runV1() {
		while (true) {
			if (downloadFlag) {
				if (updateData.getDownloadSize() - lastDownloadCount <= 0) {
					timeCount++;
				}
				lastDownloadCount = updateData.getDownloadSize();
				if (timeCount >= 10) {
					getLogger().debug("Download Monitor Reset Download........");
					timeCount = 0;
					Message message = new Message();
					message.arg1 = 1;
					myhandler.sendMessage(message);
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				getLogger().error(
						"Download Monitor Exception:[" + e.toString() + "]");
			}
		}
	}

	/**
	 * Model 2 watchdog, the same logic as runV1 but driven by g_bDownloadFlag and
	 * g_lastDownloadCount.
	 */
	public void runV2() {
		while (true) {
			if (g_bDownloadFlag) {
				if (updateData.getDownloadSize() - g_lastDownloadCount <= 0) {
					timeCount++;
				}
				g_lastDownloadCount = updateData.getDownloadSize();
				if (timeCount >= 10) {
					getLogger().debug("Download Monitor Reset Download........");
					timeCount = 0;
					Message message = new Message();
					message.arg1 = 1;
					myhandler.sendMessage(message);
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				getLogger().error(
						"Download Monitor Exception:[" + e.toString() + "]");
			}
		}
	}

	/**
	 * When there is no network it only shows the dialog; otherwise it starts the model 1 automatic
	 * update.
	 */
	public void startAutoUpdate(Context context) {
		this.appContext = context;
		myNetworkStates = CommonUtility.isNetworkAvailable(this.appContext);
		if (myNetworkStates == 0) {
			showNetworkDlg(this.appContext, myNetworkStates);
		} else {
			AutoUpdateOp(this.appContext, myNetworkStates);
		}
	}

	/**
	 * Model 2 variant; it records the state in m_networkStates instead of myNetworkStates.
	 */
	public void startAutoUpdate(Context context, String areaId) {
		this.appContext = context;
		m_networkStates = CommonUtility.isNetworkAvailable(this.appContext);
		if (m_networkStates == 0) {
			showNetworkDlg(this.appContext, m_networkStates);
		} else {
			AutoUpdateOp(this.appContext, areaId, m_networkStates);
		}
	}

	/**
	 * Dispatches on the model set by the last init; before any init it does nothing.
	 */
	public void startDownload() {
		if (nUpdateModel == 1) {
			startDownloadV1();
		} else if (nUpdateModel == 2) {
			startDownloadV2();
		}
	}

	/**
	 * Starts or restarts the model 1 download of updateData's URL into m_apkFilePath. An existing
	 * transfer is cancelled, and the 3 s sleep lets its callbacks finish before the client is
	 * dropped, so old callbacks do not update state for the new transfer. When the watchdog
	 * triggers this through myhandler, the sleep runs on the main thread. On success it reports
	 * the file length and runs the MD5 check and install.
	 */
	public void startDownloadV1() {
		if (this.httpHandler != null) {
			this.httpHandler.cancel();

			// 通过sleep让正在执行的回调执行完
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				getLogger().error("Restart Download wait");
			}

			this.httpUtils = null;
			this.httpHandler = null;
		}

		if (this.httpUtils == null) {
			this.httpUtils = new HttpUtils();
		}

		// Applies a 5000 ms timeout to the new download client.
		this.httpUtils.configTimeout(5000);
		final String strDownloadUrl = this.updateData.getDownloadUrl();
		getLogger().debug("calling download file, url: "+ strDownloadUrl);
		this.httpHandler = this.httpUtils.download(strDownloadUrl,
				this.m_apkFilePath, true, new RequestCallBack<File>() {
					public void onFailure(HttpException error, String msg) {
						EventSubmit.getInstance().sendReport(
								"12",
								"99",
								"02",
								"04",
								"Error[" + error.getMessage() + "]");
						downloadFlag = false;
						UpgradeUtility.myCallback.onDownloadFinish(false,
								"下载出错,Error[" + error.getMessage() + "],Msg["
										+ msg + "]");
					}

					public void onLoading(long total, long current,
							boolean isUploading) {
						// The size is stored before notifying, because the watchdog compares this
						// stored value between samples.
						updateData.setDownloadSize(current);
						myCallback.onDownloadChange((int)updateData.getDownloadSize(), (int)updateData.getFileSize());
						getLogger().debug("downloadsize[" + current + "],totalsize[" + total + "]");
					}

					public void onStart() {
						EventSubmit.getInstance().sendReport("12", "02", "00",
								"05");
						// Setting the flag here starts the watchdog's stall counting for this
						// transfer.
						downloadFlag = true;
						UpgradeUtility.myCallback.onDownloadStart();
					}

					public void onStopped() {
						// Reports the whole file length, including bytes from earlier sessions of
						// a resumed file.
						totalBytes = CommonUtility.getFileLen(m_apkFilePath);
						EventSubmit.getInstance().setDownloadBytes(totalBytes);
						EventSubmit.getInstance().sendReport("12", "02", "00","06");
						downloadFlag = false;
						UpgradeUtility.myCallback.onDownloadCancel();
					}

					public void onSuccess(ResponseInfo<File> responseInfo) {
						totalBytes = CommonUtility.getFileLen(m_apkFilePath);
						EventSubmit.getInstance().setDownloadBytes(totalBytes);
						EventSubmit.getInstance().sendReport("12", "02", "00","07");
						downloadFlag = false;
						UpgradeUtility.myCallback.onDownloadFinish(true, "下载成功完成");
						if (resumeFile == 1) {
							checkAndInstall(false);
						} else if (resumeFile == 0) {
							checkAndInstall(false);
						}
					}
				});
	}

	/**
	 * Model 2 download. It needs m_downloadUrl from parseVerCtrl and otherwise only logs and
	 * returns. Progress is reported against m_pakSize from the JSON rather than the total the
	 * transport reports.
	 */
	public void startDownloadV2() {
		if ((m_downloadUrl == null) || (m_downloadUrl.length() == 0)) {
			getLogger().error("failed to get m_downloadUrl !");
			return;
		}
		if (this.httpHandler != null) {
			this.httpHandler.cancel();

			// 通过sleep让正在执行的回调执行完
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				getLogger().error("Restart Download wait");
			}

			this.httpUtils = null;
			this.httpHandler = null;
		}

		if (this.httpUtils == null) {
			this.httpUtils = new HttpUtils();
		}

		this.httpUtils.configTimeout(5000);
		final String strDownloadUrl = m_downloadUrl;
		getLogger().debug("calling download file, url: " + strDownloadUrl);
		this.httpHandler = this.httpUtils.download(strDownloadUrl,
				this.m_apkFilePath, true, new RequestCallBack<File>() {
					public void onFailure(HttpException error, String msg) {
						EventSubmit.getInstance().setServerIP(strDownloadUrl);
						EventSubmit.getInstance().sendReport(
								"12",
								"99",
								"02",
								"04",
								"Error[" + error.getMessage() + "]");
						g_bDownloadFlag = false;
						UpgradeUtility.myCallback.onDownloadFinish(false,
								"下载出错,Error[" + error.getMessage() + "]");
					}

					public void onLoading(long total, long current,
							boolean isUploading) {
						UpgradeUtility.myCallback.onDownloadChange(current,
								m_pakSize);
						updateData.setDownloadSize(current);
						getLogger().debug(
								"downloadsize[" + current + "],totalsize["
										+ m_pakSize + "]");
					}

					public void onStart() {
						// The file length at start is recorded so that bytes already present from
						// a resumed file are excluded: 3 MB at start and 5 MB at success reports 2
						// MB.
						g_lStartBytes = CommonUtility
								.getFileLen(m_apkFilePath);
						EventSubmit.getInstance().sendReport("12", "02", "00","05");
						g_bDownloadFlag = true;
						UpgradeUtility.myCallback.onDownloadStart();
					}

					public void onStopped() {
						g_lEndBytes = CommonUtility.getFileLen(m_apkFilePath)- g_lStartBytes;
						EventSubmit.getInstance().setDownloadBytes(g_lEndBytes);
						EventSubmit.getInstance().sendReport("12", "02", "00","06");
						g_bDownloadFlag = false;
						UpgradeUtility.myCallback.onDownloadCancel();
					}

					public void onSuccess(ResponseInfo<File> responseInfo) {
						g_lEndBytes = CommonUtility.getFileLen(m_apkFilePath)- g_lStartBytes;
						EventSubmit.getInstance().setDownloadBytes(g_lEndBytes);
						EventSubmit.getInstance().sendReport("12", "02", "00","07");
						g_bDownloadFlag = false;
						UpgradeUtility.myCallback.onDownloadFinish(true, "下载成功完成");
						if (g_nResumeFile == 1) {
							checkAndInstall(false);
						} else if (g_nResumeFile == 0) {
							checkAndInstall(false);
						}
					}
				});
	}

	public void startUpdate(UpgradeCallback callback) {
		if (nUpdateModel == 1) {
			startUpdateV1(callback);
		} else if (nUpdateModel == 2) {
			startUpdateV2(callback);
		}
	}

	/**
	 * Builds the model 1 file path, asks checkFileExists about an existing file and checks free
	 * space before downloading. A result of 2 skips the download and goes straight to the MD5
	 * check and install. When space is short it reports onDownloadFinish(false, ...) and leaves
	 * the file alone.
	 */
	public void startUpdateV1(UpgradeCallback callback) {
		UpgradeUtility.myCallback = callback;
		String sdcardPath = CommonUtility.getStorageDir();
		String apkfilename = this.m_appName + updateData.getLastVersion() + ".apk";
		this.m_apkFilePath = (sdcardPath + apkfilename);
		this.resumeFile = CommonUtility.checkFileExists(this.m_apkFilePath, this.updateData.getFileSize());
		long ret = CommonUtility.getSDCardInfo();
		if (ret > this.updateData.getFileSize() - this.resumeFile) {
			if (resumeFile == 2) {
				checkAndInstall(false);
			} else {
				startDownload();
			}
		} else {
			EventSubmit.getInstance().sendReport("12", "99", "03", "01");
			UpgradeUtility.myCallback.onDownloadFinish(false, "SD卡剩余空间不够");
		}
	}

	/**
	 * Model 2 counterpart, using m_pakSize for the space check and the app name, underscore,
	 * target version file name that checkAndInstallV2 expects.
	 */
	public void startUpdateV2(UpgradeCallback callback) {
		UpgradeUtility.myCallback = callback;
		String sdcardPath = CommonUtility.getStorageDir();
		String apkfilename = m_appName + "_" + m_mustVersionName + ".apk";
		m_apkFilePath = (sdcardPath + apkfilename);
		g_nResumeFile = CommonUtility.checkFileExists(m_apkFilePath, m_pakSize);
		long ret = CommonUtility.getSDCardInfo();
		if (ret > m_pakSize - g_nResumeFile) {
			if (g_nResumeFile == 2) {
				checkAndInstall(false);
			} else {
				startDownload();
			}
		} else {
			EventSubmit.getInstance().sendReport("12", "99", "03", "01");
			UpgradeUtility.myCallback.onDownloadFinish(false, "SD卡剩余空间不够");
		}
	}

	/**
	 * Dispatches on the model; before any init it does nothing.
	 */
	public void stopUpdate() {
		if (nUpdateModel == 1) {
			stopUpdateV1();
		} else if (nUpdateModel == 2) {
			stopUpdateV2();
		}
	}

	/**
	 * Clears the flag first so the watchdog cannot post a restart for the transfer being stopped.
	 * It then reports the file length, cancels both request handles and drops both clients, so the
	 * next call builds new ones.
	 */
	public void stopUpdateV1() {
		this.downloadFlag = false;
		if ((m_apkFilePath != null) && (m_apkFilePath.length() > 0)) {
			this.totalBytes = CommonUtility.getFileLen(m_apkFilePath);
			EventSubmit.getInstance().setDownloadBytes(this.totalBytes);
			EventSubmit.getInstance().sendReport("12", "02", "00", "06");
		}

		if (this.httpHandler != null) {
			this.httpHandler.cancel();
		}

		if (this.asyncHttpHandler != null) {
			this.asyncHttpHandler.cancel();
		}

		if (this.httpUtils != null) {
			this.httpUtils = null;
		}

		if (this.httpUtilGetUpgradeInfo != null) {
			this.httpUtilGetUpgradeInfo = null;
		}
	}

	/**
	 * Model 2 stop: it reports only the bytes added since the last onStart, then cancels and drops
	 * the clients the same way as stopUpdateV1.
	 */
	public void stopUpdateV2() {
		g_bDownloadFlag = false;
		if ((m_apkFilePath != null) && (m_apkFilePath.length() > 0)) {
			g_lEndBytes = CommonUtility.getFileLen(m_apkFilePath)- g_lStartBytes;
			EventSubmit.getInstance().setDownloadBytes(g_lEndBytes);
			EventSubmit.getInstance().sendReport("12", "02", "00", "06");
		}

		if (this.httpHandler != null) {
			this.httpHandler.cancel();
		}

		if (this.asyncHttpHandler != null) {
			this.asyncHttpHandler.cancel();
		}

		if (this.httpUtils != null) {
			this.httpUtils = null;
		}

		if (this.httpUtilGetUpgradeInfo != null) {
			this.httpUtilGetUpgradeInfo = null;
		}
	}
}
