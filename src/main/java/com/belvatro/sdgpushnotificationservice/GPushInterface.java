package com.belvatro.sdgpushnotificationservice;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * The class GPushInterface is the sdk interface. it encapsulate the remote call 
 * to the remote service GPushService
 */
public class GPushInterface {
    /**
     * the GPush sdk version number
     */
    public static final String GPUSH_SDK_VERSION_NO = "1.0.6.0";

    /**
     * the broadcast receiver name for notification received
     */
    public static final String NOTIFICATION_RECEIVED_RECEIVER_NAME = "sdg.gpush.android.intent.NOTIFICATION_RECEIVED";
    /**
     * the broadcast receiver name for user clicked notification
     */
    public static final String USER_CLICKED_NOTIFICATION_RECEIVER_NAME = "sdg.gpush.android.intent.USER_CLICKED_NOTIFICATION";
    /**
     * the broadcast receiver name for custom message
     */
    public static final String CUSTOM_MSG_RECEIVED_RECEIVER_NAME = "sdg.gpush.android.intent.CUSTOM_MSG_RECEIVED";
    
    /**
     * the push service action name
     */
    public static final String GPUSH_SERVICE_ACTION_NAME = "com.belvatro.sdgpushnotificationservice.ISDGPushService";
    /**
     * the notification monitor receiver action name
     */
    public static final String NOTIFICATION_MONITOR_RECEIVER_ACTION_NAME = "android.intent.action.GPushNotificationMonitorReceiver";
    /**
     * the notification receiver action name
     */
    public static final String NOTIFICATION_RECEIVER_ACTION_NAME = "android.intent.action.GPushNotificationReceiver";

    /**
     * the extra key name for notification message id
     */
    public static final String NOTIFICATION_MSG_ID = "notification_msg_id";
    /**
     * the extra key name for custom message id
     */
    public static final String CUSTOM_MSG_ID = "custom_msg_id";
    /**
     * the extra key name for application package name
     */
    public static final String CUSTOM_MSG_APP_PACKAGE_NAME = "package_name";
    /**
     * the extra key name for notification id
     */
    public static final String NOTIFICATION_ID = "notification_id";
    /**
     * the extra key name for notification extra data
     */
    public static final String NOTIFICATION_EXTRA = "notification_extra";
    /**
     * the extra key name for notification content text
     */
    public static final String NOTIFICATION_CONTENT_TEXT = "notification_content_text";
    /**
     * the extra key name for notification content title
     */
    public static final String NOTIFICATION_CONTENT_TITLE = "notification_content_title";
    /**
     * the extra key name for custom message extra data
     */
    public static final String CUSTOM_MSG_EXTRA = "custom_msg_extra";
    
    /**
     * the base context
     */
    private static Context m_context = null;
    /**
     * the push service binder
     */
    private static IGPushService m_pushServiceBinder = null;
    /**
     * the application ID
     */
    private static String m_strAppID = null;
    /**
     * the application version
     */
    private static String m_strAppVersion = null;
    /**
     * the push settings made before the remote service is bound are cached here
     * and committed to the service when the service binder is obtained
     */
    private static GPushContextPushInfo m_pushInfo = new GPushContextPushInfo();
    /**
     * just a flag to notice whether the push time setting should be committed, this setting may not effectively because of the service start later than the push interface's call
     */
    private static boolean m_bIsPushTimePending = false;
    /**
     * just a flag to notice whether the max reserved notification number setting should be committed, this setting may not effectively because of the service start later than the push interface's call
     */
    private static boolean m_bIsMaxReservedNotificationsPending = false;
    /**
     * just a flag to notice whether the silence time setting should be committed, this setting may not effectively because of the service start later than the push interface's call
     */
    private static boolean m_bIsSilenceTimePending = false;
    /**
     * just a flag to notice whether the alias and tags setting should be committed, this setting may not effectively because of the service start later than the push interface's call
     */
    private static boolean m_bIsAliasAndTagsPending = false;
    /**
     * just a flag to notice whether the basic notification builder setting should be committed, this setting may not effectively because of the service start later than the push interface's call
     */
    private static boolean m_bIsBasicBuilderPending = false;
    /**
     * just a flag to notice whether the custom notification builder setting should be committed, this setting may not effectively because of the service start later than the push interface's call
     */
    private static boolean m_bIsCustomBuilderPending = false;
    /**
     * the time tick receiver, registered once on the application context
     */
    private static GPushTimeTickReceiver m_timeTickReceiver = null;
    /**
     * the connection to the push service, when connected the cached settings are committed
     */
    private static ServiceConnection m_pushServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, 
        		IBinder iBinder) {
            // From here on, every public setter sends to the service instead of caching, so the
            // pending values must be replayed right away.
            m_pushServiceBinder = IGPushService.Stub.asInterface(iBinder);
            if (null != m_pushServiceBinder) {
                // Runs on each connection. The setters it calls find the binder set, so they go to
                // the service rather than back into the cache.
                effectivePushSettings();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Until the service is connected again, the setters cache their values.
            m_pushServiceBinder = null;
        }
    };
    
    /**
     * the method unregisters the app from the push service
     * 
     * @param  pkName the app package name which want to unregister
     * @return void
     */
    protected static void appUnregister(String pkName) {
        // When the service is not bound, nothing is sent and nothing is recorded for later.
        if (null != m_pushServiceBinder) {
            try {
                m_pushServiceBinder.unregisterApp(pkName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * the method clear all the notifications drawed by GPush SDK<p>
     *
     * @param  context the application context
     * @return void
     */
    public static void clearAllNotifications(Context context) {
    	/**
    	 * make sure the context is valid
    	 */
        if (null != context) {
        	/**
        	 * the local clear all
        	 */
        	NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        	if(null != nm) {
        		// The local cancel always happens first, whether or not the service is bound.
        		nm.cancelAll();
        	}
        	
            /**
             * calling push service to clear all notifications, if the service connected
             */
            if(null != m_pushServiceBinder && null != context) {
            	try {
            		m_pushServiceBinder.clearAllNotifications(generateGPushContextInfo(context));
            	} catch (RemoteException e) {
            		e.printStackTrace();
            	}
            }
            /**
             * the service is not bind yet, we just clear the locally recorded notification ids
             */
            else {
            	// Unbound, only the cached id list is emptied. The single-id variant below leaves
            	// that list untouched when unbound.
            	m_pushInfo.m_listNotificationIDs.clear();
            }
        }
    }
    
    /**
     * the method clear  certain notification drawed by GPush SDK<p>
     *
     * @param  context the application context
     * @param  nNotificationID the notification ID created by Android OS.
     * @return void
     */
    public static void clearNotificationById(Context context, int nNotificationID) {
    	/**
    	 * make sure the context is valid
    	 */
        if (null != context) {
        	/**
        	 * the local clear one
        	 */
        	NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        	if(null != nm) {
        		nm.cancel(nNotificationID);
        	}
        	
            /**
             * calling push service to clear one notification, if the service connected
             */
            if(null != m_pushServiceBinder && null != context) {
            	try {
            		m_pushServiceBinder.clearNotificationById(generateGPushContextInfo(context), nNotificationID);
            	} catch (RemoteException e) {
            		e.printStackTrace();
            	}
            }
        }
    }
    
    /**
     * the method effective the push setting in the GPushInterface class to service
     */
    private static void effectivePushSettings() {
        /**
         * effective the resume or stop setting
         */
        if (m_pushInfo.m_bIsPushStopped) {
            // The stopped flag has no pending marker, so stop or resume is sent on every
            // connection, even if never called before.
            stopPush(m_context);
        }
        else {
        	resumePush(m_context);
        }
        /**
         * effective the alias and the tags setting at the first time
         */
        if (m_bIsAliasAndTagsPending) {
            // The tags were cached raw, so they are filtered only now, inside setAliasAndTags.
            setAliasAndTags(m_context, m_pushInfo.m_strAlias, m_pushInfo.m_setTags);
            m_bIsAliasAndTagsPending = false;
        }

        /**
         * effective the push time setting at the first time
         */
        if (m_bIsPushTimePending) {
        	// A cached null or empty day set reaches the service as a null list.
        	setPushTime(m_context, m_pushInfo.m_setPushDays,
        			m_pushInfo.m_nPushStartHour,
        			m_pushInfo.m_nPushEndHour);
        	m_bIsPushTimePending = false;
        }

        /**
         * effective max reserved notification number at the first time
         */
    	if (m_bIsMaxReservedNotificationsPending) {
    		// A cached value of 0 or less goes back into the cache and sets the pending flag
    		// again, which the next line then clears, so that value never reaches the service.
    		setLatestNotificationNumber(m_context, m_pushInfo.m_nMaxReservedNotifications);
    		m_bIsMaxReservedNotificationsPending = false;
    	}

    	/**
         * effective silence time at the first time
         */
    	if (m_bIsSilenceTimePending) {
    		setSilenceTime(m_context, m_pushInfo.m_nSilenceTimeStartHour, m_pushInfo.m_nSilenceTimeStartMinute, m_pushInfo.m_nSilenceTimeEndHour, m_pushInfo.m_nSilenceTimeEndMinute);
    		m_bIsSilenceTimePending = false;
    	}

    	/**
         * effective basic builder at the first time
         */
    	if (m_bIsBasicBuilderPending) {
    		setBasicNotificationBuilder(m_context, m_pushInfo.m_basicBuilder);
    		m_bIsBasicBuilderPending = false;
    	}

    	/**
         * effective custom builder at the first time
         */
    	if (m_bIsCustomBuilderPending) {
    		// One call per builder id; each id keeps only the last builder cached for it.
    		for(Map.Entry<Integer, GPushCustomNotificationBuilder> item : m_pushInfo.m_mapCustomBuilder.entrySet())
    		{
    			int nBuilderID = item.getKey();
    			/**
    			 * commit the service to set custom notification builder
    			 */
    			setCustomNotificationBuilder(m_context, nBuilderID, item.getValue());
    	    }
    		m_bIsCustomBuilderPending = false;
    	}
    }

    /**
     * the parse each tag, if the tag is not valid, remove it
     * 
     * valid tag characters: lowercase, uppercase, Chinese characters, digits, '_'
     * 
     * @param  setTags the tags set to be filter
     * @return Set<String> the tags which are valid
     */
    public static Set<String> filterValidTags(Set<String> setTags) {
    	Set<String> setValidTags = null;
    	// A null input gives null, not an empty set. Otherwise a new set is built and the input is
    	// left as it is.
    	if (null == setTags) {
    		setValidTags = null;
    	}
    	else {
    		setValidTags = new HashSet<String>();
    		for (String strTag : setTags) {
                if (isTagValid(strTag)) {
                	setValidTags.add(strTag);
                }
            }
    	}
        return setValidTags;
    }
    
    /**
     * generate the GPushContextinfo by context
     * 
     * @param  context the application context
     * @return GPushContextInfo
     */
    private static GPushContextInfo generateGPushContextInfo(Context context) {
    	GPushContextInfo info = new GPushContextInfo();
    	if(null != context) {
    		info.m_strPackageName = context.getPackageName();
    		// This is the runtime class of the context passed in, so an activity and the
    		// application context from the same app report different class names.
    		info.m_strClassName = context.getClass().getName();
    		// These hold the values from the latest init and are null before init has run.
    		info.m_strAppID = m_strAppID;
    		info.m_strAppVersion = m_strAppVersion;
    	}
    	return info;
    }
    
    /**
     * get android id of the device
     * 
     * @param  context the application context
     * @return String
     */
    public static String getAndroidID(Context context) {
    	return GPushDeviceInfoMgr.getAndroidID(context);
    }
    
    /**
     * get the device id
     * 
     * @param  context the application context
     * @return String
     */
    public static String getDeviceID(Context context) {
    	return GPushDeviceInfoMgr.getDeviceID(context);
    }
    
    /**
     * get the imei of the device
     * 
     * @param  context the application context
     * @return String
     */
    public static String getImei(Context context) {
    	return GPushDeviceInfoMgr.getImei(context);
    }

	/**
	 * get running push service name if there are any, or just return the context's package name
	 * 
	 * @param  context the application context
	 * @return String
	 */
	protected static String getPushServicePackageName(Context context){
		String strPkName = null;
		if (null != context) {
			strPkName = context.getPackageName();
			final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			// Integer.MAX_VALUE asks for every running service. The first GPushService found in a
			// package signed as this app decides the package, so the app binds to an instance
			// already running there. If none is running, the app's own package is kept.
			final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
		    for (ActivityManager.RunningServiceInfo service : services) {
		        if (GPushService.class.getName().equals(service.service.getClassName())
		        		&& PackageManager.SIGNATURE_MATCH == context.getPackageManager().checkSignatures(
		        				context.getPackageName(), service.service.getPackageName())) {
		        	strPkName = service.service.getPackageName();
		        	GPushBaseUtility.doPushServiceLogger("the push service is running now, its package name is: " + strPkName);
		        	break;
		        }
		    }
		}
	    return strPkName;
	}

    /**
     * init the push service
     * 
     * @param  context the application context
     * @param  strAppID the application id
     * @return void
     */
    public static void init(Context context, String strAppID) {
        GPushBaseUtility.doPushServiceLogger("into init.");
        
        /**
         * context is not valid, please check
         */
        if (null == context) {
        	GPushBaseUtility.doPushServiceLogger("context is not valid, init failed");
        }
        /**
         * context is valid, go ahead
         */
        else
        {
        	// Stored for effectivePushSettings, which runs after the bind completes and needs a
        	// context.
        	m_context = context;
        	Intent nI = new Intent(GPUSH_SERVICE_ACTION_NAME);
        	// The intent is limited to the resolved package, so it reaches only that package's
        	// service.
        	nI.setPackage(getPushServicePackageName(m_context));
        	nI.putExtra("packagename", context.getPackageName());
        	nI.putExtra("classname", context.getClass().getName());
        	nI.putExtra("appid", strAppID);
        	String strAppVersion = GPushBaseUtility.getAppVersion(m_context);
        	nI.putExtra("appversion", strAppVersion);
            /**
             * start the push service
             */
            m_strAppID = strAppID; 
            m_strAppVersion = strAppVersion;
            // Starting the service and then binding it lets the service run beyond this binding.
            // BIND_AUTO_CREATE creates it if it is not yet running.
            m_context.startService(nI);
            m_context.bindService(nI, m_pushServiceConnection, Context.BIND_AUTO_CREATE);
            /**
             * register the time tick receiver
             */
            registerTimeTick(m_context);
        }
    }

    /**
     * check push service is stopped or not for current package
     * 
     * @param  context the application context
     * @return boolean, true if push is stopped, and vice versa.
     */
    public static boolean isPushStopped(Context context) {
        // Defaults to stopped when unbound or when the remote call fails. The cached stop flag is
        // not consulted.
        boolean bIsStopped = true;
        
        /**
         * calling push service to get the running flag, if the service connected
         */
        if(null != m_pushServiceBinder && null != context) {
        	try {
        		bIsStopped = m_pushServiceBinder.isPushStopped(generateGPushContextInfo(context));
        	} catch (RemoteException e) {
        		e.printStackTrace();
        	}
        }
        /**
         * else, report it as stopped
         */
        return bIsStopped;
    }
    
    /**
     * parse whether the tag is valid<p>
     * 
     * valid tag characters: lowercase, uppercase, Chinese characters, digits, '_'
     * 
     * @param  strTag the tag to be checked
     * @return boolean, if the tag is valid, we will return true, and vice versa.
     */
    private static boolean isTagValid(String strTag) {
        boolean bIsTagValid = true;
        // An empty tag passes, because the loop never runs. Callers drop empty tags on their own.
        for (int i = 0; i < strTag.length(); ++i) {
            char ch = strTag.charAt(i);
            /**
             * got invalid character, break out
             */
            if (!GPushBaseUtility.isAlpha(ch)
                    && !GPushBaseUtility.isChineseChar(ch)
                    && !GPushBaseUtility.isDigit(ch)
                    && ('_' != ch)) {
                bIsTagValid = false;
                break;
            }
        }

        /**
         * check pass, return true
         */
        return bIsTagValid;
    }
    
    /**
     * register with a GPushTimeTickReceiver for time tick
     *
     * @param  context the application context
     * @return void
     */
    private static void registerTimeTick(Context context) {
        if (null == m_timeTickReceiver) {
            IntentFilter filter = new IntentFilter("android.intent.action.TIME_TICK");
            m_timeTickReceiver = new GPushTimeTickReceiver();
            context.getApplicationContext().registerReceiver(m_timeTickReceiver, filter);
        }
    }

    /**
     * enable push service go on to work
     *
     * @param  context the application context
     * @return void
     */
    public static void resumePush(Context context) {
    	
        /**
         * calling push service to set the running flag, if the service connected
         */
        if(null != m_pushServiceBinder && null != context) {
        	try {
        		m_pushServiceBinder.resumePush(generateGPushContextInfo(context));
        	} catch (RemoteException e) {
        		e.printStackTrace();
        	}
        }
        /**
         * just set the running flag
         */
        else {
        	m_pushInfo.m_bIsPushStopped = false;
        }
    }

    /**
     * set the alias and tags
     * 
     * @param  context the application context
     * @param  strAlias set the alias 
     * @param  setTags set the tags
     * @return void
     */
    public static void setAliasAndTags(Context context, String strAlias, Set<String> setTags) {
    	/**
         * calling push service to set the alias and tags, if the service connected
         */
        if(null != m_pushServiceBinder && null != context) {
        	/**
        	 * filter the tags first
        	 */
        	List<String> listTags = null;
        	if (null != setTags) {
        		Set<String> setValidTags = filterValidTags(setTags);
        		for (String strTag : setValidTags) {
        			// Needed because isTagValid accepts the empty string.
        			if (!strTag.isEmpty()) {
        				// The list is created lazily: if no tag survives the filter, or setTags is
        				// null, null is sent rather than an empty list.
        				if (null == listTags) {
        					listTags = new ArrayList<String>();
        				}
        				listTags.add(strTag);
        			}
        		}
        	}
        	
        	try {
        		// The alias is sent without any check.
        		m_pushServiceBinder.setAliasAndTags(generateGPushContextInfo(context), strAlias, listTags);
        	} catch (RemoteException e) {
        		e.printStackTrace();
        	}
        }
        /**
         * just record it in the local
         */
        else {
        	m_pushInfo.m_strAlias = strAlias;
        	// Stored unfiltered. Invalid tags are removed only when the cached values are
        	// committed.
        	m_pushInfo.m_setTags = setTags;
        	/**
    		 * just set the flag, said that the alias and tags parameter is waiting for committing to server
    		 */
        	m_bIsAliasAndTagsPending = true;
        }
    }

    /**
     * set the basic notification builder style<p>
     * 
     * the builder is committed to the service, if the service is not connected, it is recorded in the memory
     *
     * @param  context the application context
     * @param  builder the GPushBasicNotificationBuilder to set.
     * @return void
     */
    public static void setBasicNotificationBuilder(Context context, GPushBasicNotificationBuilder builder) {
		/**
         * calling push service to set the GPushBasicNotificationBuilder, if the service connected
         */
        if(null != m_pushServiceBinder && null != context) {
        	try {
        		// The builder is sent as given, with no null check here.
        		m_pushServiceBinder.setBasicNotificationBuilder(generateGPushContextInfo(context), builder);
        	} catch (RemoteException e) {
        		e.printStackTrace();
        	}
        }
        /**
         * just record in local memory
         */
        else {
        	m_pushInfo.m_basicBuilder = builder;
        	/**
    		 * just set the flag, said that the GPushBasicNotificationBuilder is waiting for committing to server
    		 */
        	m_bIsBasicBuilderPending = true;
        }
    }

    /**
     * set the custom notification builder style<p>
     * 
     * the builder is committed to the service, if the service is not connected, it is recorded in the memory
     * 
     * @param  context the application context
     * @param  nBuilderID the builder id
     * @param  builder the GPushCustomNotificationBuilder to set.
     * @return void
     */
    public static void setCustomNotificationBuilder(Context context, int nBuilderID, GPushCustomNotificationBuilder builder) {
		/**
         * calling push service to set the GPushCustomNotificationBuilder, if the service connected
         */
        if(null != m_pushServiceBinder && null != context) {
        	try {
        		m_pushServiceBinder.setCustomNotificationBuilder(generateGPushContextInfo(context), nBuilderID, builder);
        	} catch (RemoteException e) {
        		e.printStackTrace();
        	}
        }
        /**
         * just record in local memory
         */
        else {
        	// A later call with the same id replaces the cached builder. All cached ids are sent
        	// together when the service connects.
        	m_pushInfo.m_mapCustomBuilder.put(nBuilderID, builder);
        	/**
    		 * just set the flag, said that the GPushCustomNotificationBuilder is waiting for committing to server
    		 */
        	m_bIsCustomBuilderPending = true;
        }
    }

    /**
     * set max reserved number of notifications
     *
     * @param  context the application context
     * @param  nNum the latest notification number
     * @return void
     */
    public static void setLatestNotificationNumber(Context context, int nNum) {
    	/**
         * calling push service to set the latest notification number, if the service connected
         */
        if(null != m_pushServiceBinder && null != context && nNum > 0) {
        	try {
        		m_pushServiceBinder.setLatestNotificationNumber(generateGPushContextInfo(context), nNum);
        	} catch (RemoteException e) {
        		e.printStackTrace();
        	}
        }
        /**
         * just record in local
         */
        else {
        	m_pushInfo.m_nMaxReservedNotifications = nNum;
        	/**
    		 * set the flag, means the nNum should be committed
    		 */
    		m_bIsMaxReservedNotificationsPending = true;
        }
    }

    /**
     * set push time limit
     * 
     * @param  context the application context
     * @param  setDays the setDays is for days of the week setting, an empty set is passed on as no days
     * @param  nStartTime is accurate to an hour
     * @param  nEndTime is accurate to an hour
     * @return void
     */
    public static void setPushTime(Context context, Set<Integer> setDays, int nStartTime, int nEndTime) {
    	/**
         * calling push service to set the push time limit, if the service connected
         */
        if(null != m_pushServiceBinder && null != context) {
        	List<String> listTags = null;
        	// Days go to the service as decimal strings, e.g. {1, 5} becomes ["1", "5"] in the
        	// set's iteration order. A null or empty set is sent as null.
        	if (null != setDays && !setDays.isEmpty()) {
        		listTags = new ArrayList<String>();
    			for (Integer nDay : setDays) {
    	            String strDay = Integer.toString(nDay.intValue());
    	            listTags.add(strDay);
    	        }
        	}
        	try {
        		// Start and end hours are passed through without range checks.
        		m_pushServiceBinder.setPushTime(generateGPushContextInfo(context), listTags, nStartTime, nEndTime);
        	} catch (RemoteException e) {
        		e.printStackTrace();
        	}
        }
        /**
         * just record in local
         */
        else {
        	// The caller's set object is kept as it is, not converted, until the service connects.
        	m_pushInfo.m_setPushDays = setDays;
        	m_pushInfo.m_nPushStartHour = nStartTime;
        	m_pushInfo.m_nPushEndHour = nEndTime;
        	/**
    		 * just set the flag, said that the push time setting is waiting for committing to server
    		 */
    		m_bIsPushTimePending = true;
        }
    }
    
    /**
     * set silence time
     * 
     * @param  context the application context
     * @param  nStartHour
     * @param  nStartMin
     * @param  nEndHour
     * @param  nEndMin
     * @return void
     */
    public static void setSilenceTime(Context context, int nStartHour, int nStartMin, int nEndHour, int nEndMin) {
    	/**
         * calling push service to set the silence time, if the service connected
         */
        if(null != m_pushServiceBinder && null != context) {
        	try {
        		// Hours and minutes are passed through without range checks.
        		m_pushServiceBinder.setSilenceTime(generateGPushContextInfo(context), nStartHour, nStartMin, nEndHour, nEndMin);
        	} catch (RemoteException e) {
        		e.printStackTrace();
        	}
        }
        /**
         * just record in local
         */
        else {
        	// Unbound, only the latest silence window is kept; each call overwrites all four
        	// parts.
        	m_pushInfo.m_nSilenceTimeStartHour = nStartHour;
        	m_pushInfo.m_nSilenceTimeEndHour = nEndHour;
        	m_pushInfo.m_nSilenceTimeStartMinute = nStartMin;
        	m_pushInfo.m_nSilenceTimeEndMinute = nEndMin;
    		/**
    		 * set the flag, means the silence time should be committed
    		 */
    		m_bIsSilenceTimePending = true;
        }
    }

    /**
     * stop push service for the current package
     * 
     * @param  context the application context
     * @return void
     */
    public static void stopPush(Context context) {
    	/**
         * calling push service to set the running flag, if the service connected
         */
        if(null != m_pushServiceBinder && null != context) {
        	try {
        		m_pushServiceBinder.stopPush(generateGPushContextInfo(context));
        	} catch (RemoteException e) {
        		e.printStackTrace();
        	}
        }
        /**
         * just set the running flag
         */
        else {
        	// Stop and resume share one cached flag, so only the last call made before connection
        	// takes effect.
        	m_pushInfo.m_bIsPushStopped = true;
        }
    }
}
