/*
 * Long-running push service that keeps per-app push state in m_contextPushInfoMgr and server
 * interaction in m_mqttWrap, wired together by init in onCreate. On creation it enters the
 * foreground, then re-registers the apps saved from an earlier run and drops uninstalled ones.
 * Apps register by starting the service with their details in extras. The click and delete
 * PendingIntents built by GPushNotificationReceiver also arrive through onStartCommand, told apart
 * by a type extra. Bound clients use the IGPushService binder, whose methods forward to the
 * manager; alias and tag changes also go to m_mqttWrap.
 */
package com.belvatro.sdgpushnotificationservice;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GPushService extends Service{

	/**
	 * Extra key that carries the foreground id from GPushService to InnerService.
	 */
	private static String FOREGROUND_ID_PARAM = "foreground_id";
	public static class InnerService extends Service
	{

		@SuppressWarnings("deprecation")
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			super.onStartCommand(intent, flags, startId);
			GPushBaseUtility.doPushServiceLogger("into inner service onStartCommand.");
			if (null != intent)
			{
				// Enters the foreground under the id passed by GPushService, the same id the outer
				// service used, then stops itself at once; without an intent it only stops. A
				// missing extra gives id 0.
				int nForegroundID = intent.getIntExtra(FOREGROUND_ID_PARAM, 0);
				startForeground(nForegroundID, new Notification());
				GPushBaseUtility.doPushServiceLogger(String.format("inner service foreground id is: %d", nForegroundID));
			}
			stopSelf();
			return START_STICKY;
		}

		@Override
		public void onCreate() {
			super.onCreate();
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	/**
	 * Foreground id generated in onCreate on SDK 18 and above; it stays 0 below that.
	 */
	private int m_nForegroundID = 0;
	/**
	 * Extra keys that onStartCommand reads when an app registers.
	 */
	public static final String INTENT_PARAM_CLASS_NAME = "classname";
	public static final String INTENT_PARAM_PACKAGE_NAME = "packagename";
	public static final String INTENT_PARAM_APP_VERSION = "appversion";
	public static final String INTENT_PARAM_APP_ID = "appid";
	/**
	 * Binder returned from onBind. Its calls run on binder threads and share the two manager
	 * fields with the service's own callbacks.
	 */
	private final IGPushService.Stub m_binder = new IGPushService.Stub() {
		@Override
		public void setPushTime(GPushContextInfo contextInfo, List<String> lstDays, int nBeginTime, int nEndTime) throws RemoteException {
			// Days arrive as decimal strings and are parsed into a set, so duplicates collapse. A
			// null or empty list gives an empty set, and a non-numeric entry throws
			// NumberFormatException out of the call.
			Set<Integer> nVisibleDays = new HashSet<Integer>();
			if (null != lstDays)
			{
				if (!lstDays.isEmpty())
				{
					for (String strValue : lstDays)
					{
						nVisibleDays.add(Integer.parseInt(strValue));
					}
				}
			}
			m_contextPushInfoMgr.setPushTime(contextInfo, nVisibleDays, nBeginTime, nEndTime);
		}
		
		@Override
		public void setLatestNotificationNumber(GPushContextInfo contextInfo, int nNum) throws RemoteException {
			m_contextPushInfoMgr.setLatestNotificationNumber(contextInfo, nNum);
		}
		
		@Override
		public void resumePush(GPushContextInfo contextInfo) throws RemoteException {
			m_contextPushInfoMgr.resumePush(contextInfo);
		}
		
		@Override
		public void clearNotificationById(GPushContextInfo contextInfo, int nNotificationID) throws RemoteException {
			m_contextPushInfoMgr.clearNotificationById(contextInfo, nNotificationID);
		}
		
		@Override
		public void clearAllNotifications(GPushContextInfo contextInfo) throws RemoteException {
			m_contextPushInfoMgr.clearAllNotifications(contextInfo);
		}
		
		@Override
		public void stopPush(GPushContextInfo contextInfo) throws RemoteException {
			m_contextPushInfoMgr.stopPush(contextInfo);
		}
		
		@Override
		public void setBasicNotificationBuilder(GPushContextInfo contextInfo, GPushBasicNotificationBuilder builder)
				throws RemoteException {
			m_contextPushInfoMgr.setBasicNotificationBuilder(contextInfo, builder);
		}
		
		@Override
		public void setCustomNotificationBuilder(GPushContextInfo contextInfo, int nNotificationID, GPushCustomNotificationBuilder builder)
				throws RemoteException {
			m_contextPushInfoMgr.setCustomNotificationBuilder(contextInfo, nNotificationID, builder);
		}
		
		@Override
		public boolean isPushStopped(GPushContextInfo contextInfo) throws RemoteException {
			return m_contextPushInfoMgr.isPushStopped(contextInfo);
		}
		
		@Override
		public void setSilenceTime(GPushContextInfo contextInfo, int nBeginHour, int nBeginMinute, int nEndHour,
				int nEndMinute) throws RemoteException {
			m_contextPushInfoMgr.setSilenceTime(contextInfo, nBeginHour, nBeginMinute, nEndHour, nEndMinute);
		}
		
		@Override
		public void setAliasAndTags(GPushContextInfo contextInfo, String strAlias, List<String> lstTags) throws RemoteException {
			// Stored state is updated first. Then, for alias and tags separately, null leaves the
			// binding alone, empty unbinds and a non-empty value binds.
			m_contextPushInfoMgr.setAliasAndTags(contextInfo, strAlias, lstTags);
			if (null != strAlias)
			{
				GPushBaseUtility.doPushServiceLogger("into setAliasAndTags.");
				if (strAlias.isEmpty())
				{
					m_mqttWrap.unbindAlias(contextInfo);
				}
				else 
				{
					GPushBaseUtility.doPushServiceLogger("do setAliasAndTags, alias is :" + strAlias);
					m_mqttWrap.bindAlias(contextInfo, strAlias);
				}
			}
			
			if (null != lstTags)
			{
				if (lstTags.isEmpty())
				{
					m_mqttWrap.unbindTags(contextInfo);
				}
				else 
				{
					m_mqttWrap.bindTags(contextInfo, lstTags);
				}
			}
		}
		
		@Override
		public void unregisterApp(String strAppID) throws RemoteException {
			// Unknown app ids are ignored; a known app is unregistered with the server before its
			// context is removed.
			GPushContextInfo contextInfo = m_contextPushInfoMgr.getContextInfo(strAppID);
			if (null != contextInfo)
			{
				GPushBaseUtility.doPushServiceLogger("into unregisterApp.");
				m_mqttWrap.appUnregister(contextInfo);
				m_contextPushInfoMgr.removeContext(strAppID);
			}
		}
	};
	/**
	 * Both managers exist from construction but are set up only by init() in onCreate, which
	 * passes this service as their context.
	 */
	private GPushContextPushInfoMgr m_contextPushInfoMgr = new GPushContextPushInfoMgr();
	private GPushMqttInteractiveWrap m_mqttWrap = new GPushMqttInteractiveWrap();

	public GPushService()
	{
		GPushBaseUtility.doPushServiceLogger("new service obj created. obj is : " + toString());
	}

	private void init()
	{
		m_contextPushInfoMgr.init(this);
		// The wrap receives the same manager instance, so server events and binder calls see one
		// shared per-app state.
		m_mqttWrap.SetContextPushInfoMgr(m_contextPushInfoMgr);
		m_mqttWrap.SetContext(this);
	}
	
	private void recoveryLastPush()
	{
		GPushBaseUtility.doPushServiceLogger("into recover last app push env.");
		// Each saved entry still installed is registered again, has its alias and tags rebound and
		// is added to the manager; uninstalled entries are unregistered and left out.
		List<GPushContextPushInfo> lstCandidatePackageNames = m_contextPushInfoMgr.readAppInfos(this);
		if (null == lstCandidatePackageNames || lstCandidatePackageNames.isEmpty())
		{
			return;
		}
		
		boolean bIsListModified = false;
		List<GPushContextPushInfo> lstAppInfo = new ArrayList<GPushContextPushInfo>();
		for (GPushContextPushInfo contextInfo : lstCandidatePackageNames)
		{
			GPushContextInfo contextPushInfo = new GPushContextInfo();
			contextPushInfo.m_strAppID = contextInfo.m_strAppID;
			contextPushInfo.m_strPackageName = contextInfo.m_strPackageName;
			contextPushInfo.m_strClassName = contextInfo.m_strClassName;
			contextPushInfo.m_strAppVersion = contextInfo.m_strAppVersion;
			boolean bIsApkUninstalled = GPushBaseUtility.isAppUninstalled(this, contextInfo.m_strPackageName);
			if (!bIsApkUninstalled)
			{
				 m_mqttWrap.appRegister(contextPushInfo);
				 m_mqttWrap.bindAliasAndTags(contextInfo);

				 m_contextPushInfoMgr.addContext(contextPushInfo, contextInfo);
				 lstAppInfo.add(contextInfo);
			}
			else 
			{
				bIsListModified = true;
				 m_mqttWrap.appUnregister(contextPushInfo);
				 GPushBaseUtility.doPushServiceLogger("current unregister app id is: " + contextPushInfo.m_strAppID + ". app package name is " + contextPushInfo.m_strPackageName);
			}
		}
		
		//如果app列表已经被修改了,则进行保存
		if (bIsListModified)
		{
			// Only the surviving entries are written back; when nothing was dropped, the saved
			// list is left untouched.
			m_contextPushInfoMgr.saveAppInfo(this, lstAppInfo);
		}
	}

	private void sendNotificationMonitorReceiver(Context sender, Intent intent)
	{
		if (null == sender)
		{
			return;
		}

		// Forwards click or cancel events to the monitor receiver inside the target app, taking
		// the type from the incoming intent; nothing is sent if package_name or type is missing or
		// empty.
		Intent intentMonitor = new Intent("android.intent.action.GPushNotificationMonitorReceiver");
		String strPackageName = intent.getStringExtra("package_name");
		if (null == strPackageName || strPackageName.isEmpty())
		{
			return;
		}
		Intent nIntent = (Intent) intent.getParcelableExtra("real_intent");
		int nMsgID = intent.getIntExtra("msg_id", -1);
		intentMonitor.putExtra("real_intent", nIntent);
		intentMonitor.putExtra("package_name", strPackageName);
		intentMonitor.putExtra("msg_id", nMsgID);
		intentMonitor.putExtra("notification_id", intent.getIntExtra("notification_id", -1));
		String strType = intent.getStringExtra("type");
		if (null == strType || strType.isEmpty())
		{
			return;
		}
		else 
		{
			intentMonitor.putExtra("type",  strType);
			intentMonitor.setPackage(strPackageName);
			sender.sendBroadcast(intentMonitor);
		}
	}

	@Override
	protected void finalize() {
		GPushBaseUtility.doPushServiceLogger("in service finalize.");
	}

	@Override
	public IBinder onBind(Intent intent) {
		GPushBaseUtility.doPushServiceLogger("current service object is: " + toString());
		GPushBaseUtility.doPushServiceLogger("into push service on bind.");
		return m_binder;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		super.onCreate();
		init();
		GPushBaseUtility.doPushServiceLogger("into push service create.");

		// hashCode() can be negative, so this id lies between -9999 and 9999; it is used only
		// below SDK 18.
		int nForegroundID = hashCode() % 10000;
		if (Build.VERSION.SDK_INT < 18)
		{
			startForeground(nForegroundID, new Notification());
		}
		else
		{
			GPushBaseUtility.doPushServiceLogger("into inner service start.");
			// On SDK 18 and above, GPushService and InnerService both enter the foreground under
			// one generated id, and InnerService then stops itself.
			Intent innerIntent = new Intent(this, InnerService.class);
			m_nForegroundID = GPushBaseUtility.generateUniqueNotificationID(this);
			innerIntent.putExtra(FOREGROUND_ID_PARAM, m_nForegroundID);
			startForeground(m_nForegroundID, new Notification());
			GPushBaseUtility.doPushServiceLogger(String.format("push service foreground id is: %d", m_nForegroundID));
			startService(innerIntent);
		}

		// Recovery runs after init because it needs both managers wired.
		recoveryLastPush();
	}

	@Override
	public void onDestroy() {
		GPushBaseUtility.doPushServiceLogger("into push service ondestroy.");
		// Disconnects from the server before the platform tears the service down.
		m_mqttWrap.disconnectServer();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		GPushBaseUtility.doPushServiceLogger("into onStartCommand.");
		// START_STICKY restarts can deliver a null intent, which does nothing here.
		if(null != intent)
		{
			GPushBaseUtility.doPushServiceLogger("onStartCommand intent is not null.");
			String strType = null;
			// A type extra marks a notification event from the PendingIntents; without one, the
			// intent is an app registration.
			strType = intent.getStringExtra("type");
			if (null != strType)
			{
				// The monitor is told of every typed event, including types other than click and
				// cancel, which get no further handling.
				sendNotificationMonitorReceiver(this, intent);
				if (strType.equalsIgnoreCase("click"))
				{
					if (null != m_mqttWrap)
					{
						GPushBaseUtility.doPushServiceLogger("click notification, current service object is: " + toString());
						m_mqttWrap.userClickedNotification(this, intent);
					}
				} else if (strType.equalsIgnoreCase("cancel"))
				{
					if (null != m_mqttWrap)
					{
						GPushBaseUtility.doPushServiceLogger("cancel notification, current service object is: " + toString());
						m_mqttWrap.userCancelNotification(this, intent);
					}
				}
			}
			else
			{
				String strPackageName = null;
				String strClassName = null;
				String strAppID = null;
				String strAppVersion = null;
				GPushContextInfo contextPushInfo = new GPushContextInfo();
				// Each missing registration field falls back to this service's own app: its
				// package name, that package's launch activity, the app_id string resource of this
				// package, and GPushBaseUtility.getAppVersion.
				strPackageName = intent.getStringExtra(INTENT_PARAM_PACKAGE_NAME);
				if (null == strPackageName || strPackageName.isEmpty())
				{
					strPackageName = getPackageName();
				}
				contextPushInfo.m_strPackageName = strPackageName;
				strClassName = intent.getStringExtra(INTENT_PARAM_CLASS_NAME);
				if (null == strClassName || strClassName.isEmpty())
				{
					PackageManager pm = getPackageManager();
					Intent intentActivity = pm.getLaunchIntentForPackage(strPackageName);
					if (null != intentActivity)
					{
						ComponentName componentName = intentActivity.getComponent();
						if (null != componentName)
						{
							strClassName = componentName.getClassName();
						}
					}
				}
				contextPushInfo.m_strClassName = strClassName;
				strAppID = intent.getStringExtra(INTENT_PARAM_APP_ID);
				if (null == strAppID || strAppID.isEmpty())
				{
					int num = 0;
					num = getResources().getIdentifier("app_id", "string", getPackageName());
					if (0 != num)
					{
						strAppID = getResources().getString(num);
					}
				}
				contextPushInfo.m_strAppID = strAppID;
				strAppVersion = intent.getStringExtra(INTENT_PARAM_APP_VERSION);
				if (null == strAppVersion || strAppVersion.isEmpty())
				{
					strAppVersion = GPushBaseUtility.getAppVersion(this);
				}
				contextPushInfo.m_strAppVersion = strAppVersion;
				// Registration needs all four fields non-empty; otherwise the intent is silently
				// ignored, for example with no appid extra and no app_id resource.
				if (null != contextPushInfo.m_strAppID && !contextPushInfo.m_strAppID.isEmpty()
						&& null != contextPushInfo.m_strPackageName && !contextPushInfo.m_strPackageName.isEmpty()
						&& null != contextPushInfo.m_strAppVersion && !contextPushInfo.m_strAppVersion.isEmpty()
						&& null != contextPushInfo.m_strClassName && !contextPushInfo.m_strClassName.isEmpty())
				{
					// The app is added to the manager before it is registered with the server.
					m_contextPushInfoMgr.addContext(contextPushInfo);
					m_mqttWrap.appRegister(contextPushInfo);
				}
			}
		}

		return START_STICKY;
	}
}
