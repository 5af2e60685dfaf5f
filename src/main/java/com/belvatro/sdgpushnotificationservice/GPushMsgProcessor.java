/*
 * Turns push messages into broadcasts to the target app and handles the user clicking or
 * dismissing the resulting notification. Custom messages go straight out as a CUSTOM_MSG_RECEIVED
 * broadcast. Notification messages pass a push-time check, get a real intent that opens the app, a
 * URL or a URI, and then get a receiver intent carrying the display extras; it is broadcast only
 * to the target package, and only if that package is installed. The context-info manager and the
 * MQTT wrap are injected through setters. Until both are set, notification processing does
 * nothing, and click or cancel skip their ID and report bookkeeping.
 */
package com.belvatro.sdgpushnotificationservice;

import android.app.Notification;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;

public class GPushMsgProcessor
{
	/**
	 * Same bit as the platform's Intent.FLAG_INCLUDE_STOPPED_PACKAGES (0x20). It is applied only
	 * on SDK 12 and above, so broadcasts also reach packages in the stopped state.
	 */
	private static final int FLAG_INCLUDE_STOPPED_PACKAGES = (1<<5);
	/**
	 * Both stay null until setMqttWrap and setContextPushInfoMgr are called, and every use below
	 * checks for null first.
	 */
	private GPushMqttInteractiveWrap m_mqttWrap;	
	private GPushContextPushInfoMgr m_contextPushInfoMgr;
	
	public GPushMsgProcessor()
	{
		m_contextPushInfoMgr = null;
        m_mqttWrap = null;
	}

	/**
	 * msgInfo must be non-null, because packageCustomMsgParams reads its fields before any check.
	 * contextPushInfo is read only after context passes the null test.
	 */
	public void processCustomMsgReceived(Context context,
			GPushContextPushInfo contextPushInfo, GPushCustomMsgInfo msgInfo) 
    {
		//其他应用自行处理 接收到透传消息后的业务流程. 
		Bundle bundle = packageCustomMsgParams(msgInfo);
        Intent customMsgIntent = new Intent("sdg.gpush.android.intent.CUSTOM_MSG_RECEIVED");
        customMsgIntent.putExtras(bundle);
        if (context != null && 
        	GPushBaseUtility.isRegisteredReceiver(context, contextPushInfo.m_strPackageName, "sdg.gpush.android.intent.CUSTOM_MSG_RECEIVED"))
        {
        	if (Build.VERSION.SDK_INT >= 12)
        	{
        		// setFlags replaces every existing flag, so this is the only flag the broadcast
        		// carries.
        		customMsgIntent.setFlags(FLAG_INCLUDE_STOPPED_PACKAGES);
            }
        	
        	// setPackage limits delivery to the target app. Other receivers registered for the
        	// same action do not get the message.
        	customMsgIntent.setPackage(contextPushInfo.m_strPackageName);
        	context.sendBroadcast(customMsgIntent);
        }
    }
	
	public void processNotificationReceived(Context context, GPushContextPushInfo contextPushInfo, GPushNotificationMsgInfo oldPushMsgInfo)
	{
		GPushContextInfo contextInfo;
		// When any of the three is missing, the message is dropped without a log line.
		if (m_contextPushInfoMgr != null && contextPushInfo != null && oldPushMsgInfo != null)
		{
			contextInfo = m_contextPushInfoMgr.getContextInfo(contextPushInfo.m_strPackageName);
			// A message outside the app's push time is logged and discarded; it is not kept for
			// later delivery.
			if (m_contextPushInfoMgr.isInPushTime(contextInfo, null) == false)
			{
				//不在推送时间, 丢弃.
				GPushBaseUtility.doPushServiceLogger("push is not in the push time.push msg title is: " + oldPushMsgInfo.m_strNotificationTitle);
			}
			else
			{
				//显示这个包名的notification.
				GPushBaseUtility.doPushServiceLogger("whill show Notification");
				showNotification(context, contextPushInfo, oldPushMsgInfo);
			}
		}
	}
	
	public void setContextPushInfoMgr(GPushContextPushInfoMgr contextPushInfoMgr) 
    {
		GPushBaseUtility.doPushServiceLogger("set m_contextPushInfoMgr.");
        m_contextPushInfoMgr = contextPushInfoMgr;
    }
	
	public void setMqttWrap(GPushMqttInteractiveWrap mqttWrap) 
    {
        m_mqttWrap = mqttWrap;
    }
	
	 /**
	  * Extras missing from the intent default to -1. The tracked notification ID is removed before
	  * the cancel is reported with the message ID. Nothing happens when the package has no context
	  * info.
	  */
	 public void userCancelNotification(Context context, Intent intent) 
	 {
	        String packageName = intent.getStringExtra(GPushNotificationParamDef.PACKAGE_NAME_PARAM_NAME);
	        int nMsgID = intent.getIntExtra(GPushNotificationParamDef.MSG_ID_PARAM_NAME, -1);
	        int nNotificationID = intent.getIntExtra(GPushNotificationParamDef.NOTIFICATION_ID_PARAM_NAME, -1);
	        GPushContextInfo contextInfo;
	        if (m_mqttWrap != null && m_contextPushInfoMgr != null)
	        {
	        	contextInfo = m_contextPushInfoMgr.getContextInfo(packageName);
	            if (contextInfo != null) 
	            {
	            	m_contextPushInfoMgr.deleteNotificationById(packageName, nNotificationID);
	            	m_mqttWrap.userCancelNotification(contextInfo, nMsgID);
	            }
	        }
	  }

	/**
	 * The launch is tried first and the bookkeeping runs after it, so the click is still recorded
	 * and reported even when no activity could be started.
	 */
	public void userClickedNotification(Context context, Intent intent) 
	{
        Intent realIntent = (Intent)intent.getParcelableExtra(GPushNotificationParamDef.REAL_INTENT_PARAM_NAME);
        String packageName = intent.getStringExtra(GPushNotificationParamDef.PACKAGE_NAME_PARAM_NAME);
        int nMsgID = intent.getIntExtra(GPushNotificationParamDef.MSG_ID_PARAM_NAME, -1);
        int nNotificationID = intent.getIntExtra(GPushNotificationParamDef.NOTIFICATION_ID_PARAM_NAME, -1);
        GPushContextInfo contextInfo;
        try
        {
        	if (realIntent != null)
        	{
        		// Clearing both grant flags means the launched activity gets no URI read or write
        		// grant through this intent, even if the parcelled intent carried those flags.
        		realIntent.setFlags(realIntent.getFlags()
        				& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        		// Only exported activities are started. Starting another app's non-exported
        		// activity throws a SecurityException, which the catch below does not handle.
        		if (isExportedActivity(context, realIntent))
        		{
        			context.startActivity(realIntent);
        		}
        	}
        }
        catch (ActivityNotFoundException ignored)
        {
        	
        }

        if (m_mqttWrap != null && m_contextPushInfoMgr != null)
        {
        	contextInfo = m_contextPushInfoMgr.getContextInfo(packageName);
            if (contextInfo != null)
            {
            	m_contextPushInfoMgr.deleteNotificationById(packageName, nNotificationID);
            	m_mqttWrap.userClickedNotification(contextInfo, nMsgID);
            }
        }
    }
	
	private boolean isExportedActivity(Context context, Intent intent)
	{
		PackageManager packageManager = context.getPackageManager();
		if (packageManager == null)
		{
			return false;
		}
		// Flags 0 resolve the intent as-is. A null result, or one with no activityInfo, counts as
		// not exported.
		ResolveInfo resInfo = packageManager.resolveActivity(intent, 0);
		return resInfo != null && resInfo.activityInfo != null && resInfo.activityInfo.exported;
	}
	
	/**
	 * Chooses the target by m_nOpenType: 0 launches the app's component with the notification
	 * bundle, 1 parses m_strUrl, and 2 parses m_strUri. Any other type, or a URI that fails to
	 * parse, returns null, and showNotification then drops the message.
	 */
	private Intent generateNotificationRealIntent(Context context, GPushContextPushInfo contextPushInfo, 
														  GPushNotificationMsgInfo notificationPushMsgInfo)
    {
        Intent realIntent = null;
        if (context != null && contextPushInfo != null && notificationPushMsgInfo != null)
        {
            if (notificationPushMsgInfo.m_nOpenType == 0)
            {
                realIntent = new Intent(Intent.ACTION_MAIN);
                realIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // The component is made explicit from the stored package and class name, so the
                // launcher action and category only describe the intent; they do not pick the
                // target.
                realIntent.setComponent(new ComponentName(contextPushInfo.m_strPackageName, contextPushInfo.m_strClassName));
                realIntent.putExtras(packageNotificationParams(notificationPushMsgInfo));
            }
            else if (1 == notificationPushMsgInfo.m_nOpenType)
            {
                boolean bFindComponentName = false;
                ActivityInfo actInfo = null;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setDataAndType(Uri.parse("http://"), null);
                PackageManager packageManager = context.getPackageManager();
                List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
                ResolveInfo resInfo = null;
                for (Iterator<ResolveInfo> iterator = resolveInfoList.iterator(); iterator.hasNext();)
                {
                    resInfo = (ResolveInfo)iterator.next();
                    actInfo = resInfo.activityInfo;
                    // When no entry matches, actInfo still holds the last entry scanned. That is
                    // why the pin below also requires bFindComponentName.
                    if (actInfo.packageName.equalsIgnoreCase("com.android.browser")
                            && actInfo.name.equalsIgnoreCase("com.android.browser.BrowserActivity"))
                    {
                        bFindComponentName = true;
                        break;
                    }
                }

                try
                {
                    // With flags 0, a plain URL parses to an ACTION_VIEW intent on that data. It
                    // is pinned to the stock browser only when that browser was found.
                    realIntent = Intent.parseUri(notificationPushMsgInfo.m_strUrl, 0);
                    if (bFindComponentName && actInfo != null)
                    {
                    	realIntent.setClassName(actInfo.packageName, actInfo.name);
                    }
                }
                catch (URISyntaxException urise)
                {
                	// On bad syntax, realIntent stays null and the notification is not shown.
                	urise.printStackTrace();
                }
            }
            else if (2 == notificationPushMsgInfo.m_nOpenType)
            {
                try
                {
                    realIntent = Intent.parseUri(notificationPushMsgInfo.m_strUri, 0);
                }
                catch (URISyntaxException e)
                {
                	e.printStackTrace();
                }
            }

            
            if (realIntent != null)
            {
            	// NEW_TASK lets the later startActivity work when the caller's Context is not an
            	// Activity.
            	realIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
            }
        }
        return realIntent;
    }
    
    /**
     * Builds the broadcast the target app turns into a notification. It generates the notification
     * ID, applies the silence check, and picks the basic or custom builder for the display extras.
     * The content, IDs and real intent are always attached.
     */
    private Intent generateNotificationReceiver(Intent realIntent, GPushContextPushInfo contextPushInfo, 
    														GPushNotificationMsgInfo notificationPushMsgInfo)
    {
    	Intent notificationReceiver = null;
        int nNotificationDefaults = 0;
        if (contextPushInfo != null && notificationPushMsgInfo != null)
        {
        	notificationReceiver = new Intent("android.intent.action.GPushNotificationReceiver");
            // The ID is generated from this fresh intent before any extras are added, and it is
            // sent as NOTIFICATION_ID_PARAM_NAME.
            int nNotificationID = GPushBaseUtility.generateUniqueNotificationID(notificationReceiver);
            int nNeedRemoveNotificationId = -1;
            boolean bShowNotification = true;
            GPushContextInfo contextInfo;
            if (m_contextPushInfoMgr != null)
            {
            	contextInfo = m_contextPushInfoMgr.getContextInfo(contextPushInfo.m_strPackageName);
                if (contextInfo != null)
                {
                    // During silence time, the icon, flags and builder extras are left out and the
                    // defaults stay 0, but the title, content and IDs below are still sent.
                    if (m_contextPushInfoMgr.isPushInSilenceTime(contextInfo, null))
                    {
                        bShowNotification = false;
                    }
                }

                // addNotificationID returns -1 or another ID for this package. Any ID other than
                // -1 is forwarded under WILL_REMOVE_NOTIFICATION_ID_PARAM_NAME.
                nNeedRemoveNotificationId = m_contextPushInfoMgr.addNotificationID(contextPushInfo.m_strPackageName, nNotificationID);
            }

            
            int nStatusBarIconID = 0;
            int nFlag = 0;
            if (bShowNotification)
            {
                // True means the basic builder path is taken. It becomes false only when the
                // builder ID is nonzero and that ID is present in m_mapCustomBuilder.
                boolean bCustomBuilder = true;
                GPushCustomNotificationBuilder customBuilder = null;
                if (notificationPushMsgInfo.m_nBuilderId != 0)
                {
                	customBuilder = contextPushInfo.m_mapCustomBuilder.get(notificationPushMsgInfo.m_nBuilderId);
                    if (customBuilder != null)
                    {
                        bCustomBuilder = false;
                    }
                }
                if (bCustomBuilder)
                {
                    nNotificationDefaults = contextPushInfo.m_basicBuilder.getNotificationDefaults();
                    // The style bits override the builder defaults: 0x4 means sound and 0x2 means
                    // vibrate. For example, defaults 3 (sound plus vibrate) with style 0x4 keeps
                    // sound and clears vibrate: 3 & ~2 = 1.
                    if ((notificationPushMsgInfo.m_nBasicStyle & 0x4) == 0)
	                {
	                	nNotificationDefaults &= ~Notification.DEFAULT_SOUND;
	                }
	                else
	                {
	                	nNotificationDefaults |= Notification.DEFAULT_SOUND;
	                }
	                if ((notificationPushMsgInfo.m_nBasicStyle & 0x2) == 0)
	                {
	                	nNotificationDefaults &= ~Notification.DEFAULT_VIBRATE;
	                }
	                else
	                {
	                	nNotificationDefaults |= Notification.DEFAULT_VIBRATE;
	                }
                    
                    // When bit 0x1 is clear, auto_cancel is sent as 0. When it is set, no
                    // auto_cancel extra is sent at all.
                    if ((notificationPushMsgInfo.m_nBasicStyle & 0x1) == 0)
                    {
                    	notificationReceiver.putExtra(GPushNotificationParamDef.NOTIFICATION_AUTO_CANCEL, 0);
                    }
                    
                    nStatusBarIconID = contextPushInfo.m_basicBuilder.getStatusbarIcon();
                    nFlag = contextPushInfo.m_basicBuilder.getNotificationFlags();
                }
                else
                {
                	nNotificationDefaults = customBuilder.getNotificationDefaults();
                	nStatusBarIconID = customBuilder.getStatusbarIcon();
                	nFlag = customBuilder.getNotificationFlags();
                    // A custom sound resource replaces the default sound, so DEFAULT_SOUND is
                    // cleared to stop both from applying.
                    if (customBuilder.getNotificationSound() != 0)
                    {
                    	notificationReceiver.putExtra(GPushNotificationParamDef.NOTIFICATION_SOUND_ID, customBuilder.getNotificationSound());
                        nNotificationDefaults &= ~Notification.DEFAULT_SOUND;
                    }

                    // The layout extras are sent only as a set of four nonzero IDs. If any one of
                    // them is 0, none of them are sent.
                    if ((customBuilder.getLayoutId() != 0) 
                    	&& (customBuilder.getLayoutIconId() != 0)
                    	&& (customBuilder.getLayoutTitleId() != 0) 
                    	&& (customBuilder.getLayoutTextId() != 0))
                    {
                        notificationReceiver.putExtra(GPushNotificationParamDef.NOTIFICATION_LAYOUT_ID, customBuilder.getLayoutId());
                        notificationReceiver.putExtra(GPushNotificationParamDef.NOTIFICATION_LAYOUT_ICON_ID, customBuilder.getLayoutIconId());
                        notificationReceiver.putExtra(GPushNotificationParamDef.NOTIFICATION_LAYOUT_TITLE_ID, customBuilder.getLayoutTitleId());
                        notificationReceiver.putExtra(GPushNotificationParamDef.NOTIFICATION_LAYOUT_TEXT_ID, customBuilder.getLayoutTextId());
                    }

                    if (customBuilder.getLargeIcon() != 0)
                    {
                        notificationReceiver.putExtra(GPushNotificationParamDef.NOTIFICATION_LARGE_ICON_ID, customBuilder.getLargeIcon());
                    }
                }
                
                // A zero icon or zero flags value is left out, so the receiver sees the extra as
                // absent rather than 0.
                if (nStatusBarIconID != 0)
                {
                	notificationReceiver.putExtra(GPushNotificationParamDef.NOTIFICATION_STATUS_BAR_ICON_ID, nStatusBarIconID);
                }
                
                if (nFlag != 0)
                {
                	notificationReceiver.putExtra(GPushNotificationParamDef.NOTIFICATION_FLAGS, nFlag);
                }
            }
            
            
            notificationReceiver.putExtra(GPushNotificationParamDef.NOTIFICATION_CONTENTS_PARAM_NAME, notificationPushMsgInfo.m_strNotificationContents);
            notificationReceiver.putExtra(GPushNotificationParamDef.NOTIFICATION_ID_PARAM_NAME, nNotificationID);
            notificationReceiver.putExtra(GPushNotificationParamDef.REAL_INTENT_PARAM_NAME, realIntent);
            notificationReceiver.putExtra(GPushNotificationParamDef.MSG_ID_PARAM_NAME, notificationPushMsgInfo.m_nMsgID);
            notificationReceiver.putExtra(GPushNotificationParamDef.PACKAGE_NAME_PARAM_NAME, contextPushInfo.m_strPackageName);
            notificationReceiver.putExtra(GPushNotificationParamDef.NOTIFICATION_TITLE_PARAM_NAME, notificationPushMsgInfo.m_strNotificationTitle);
            notificationReceiver.putExtra(GPushNotificationParamDef.NOTIFICATION_DEFAULTS_PARAM_NAME, nNotificationDefaults);            
            
            
            
            if (-1 != nNeedRemoveNotificationId)
            {
            	notificationReceiver.putExtra(GPushNotificationParamDef.WILL_REMOVE_NOTIFICATION_ID_PARAM_NAME, nNeedRemoveNotificationId);
            }
        }

        return notificationReceiver;
    }
    
    /**
     * These keys are read by the receiving app from the CUSTOM_MSG_RECEIVED broadcast.
     */
    private Bundle packageCustomMsgParams(GPushCustomMsgInfo pushMsgInfo)
    {
        Bundle bundle = new Bundle();
        bundle.putString("custom_msg_extra", pushMsgInfo.m_strMsgExtra);
        bundle.putInt("custom_msg_id", pushMsgInfo.m_nMsgID);
        bundle.putString("package_name", pushMsgInfo.m_strPackageName);
        return bundle;
    }
    
    /**
     * This bundle is attached only for open type 0. Its "notification_extra" is what the monitor
     * receiver's getNotificationExtra reads back. Its "notification_id" holds the message's own
     * ID, not the ID generated in generateNotificationReceiver.
     */
    private Bundle packageNotificationParams(GPushNotificationMsgInfo pushMsgInfo)
    {
        Bundle bundle = new Bundle();
        bundle.putString("notification_content_title", pushMsgInfo.m_strNotificationTitle);
        bundle.putString("notification_content_text", pushMsgInfo.m_strNotificationContents);
        bundle.putString("notification_extra", pushMsgInfo.m_strNotificationExtra);
        bundle.putInt("notification_id", pushMsgInfo.m_nNotificationID);
        bundle.putInt("notification_msg_id", pushMsgInfo.m_nMsgID);
        return bundle;
    }
    
    /**
     * Needs a non-null real intent. The target package must appear among the installed packages,
     * compared ignoring case, before the receiver intent is built and broadcast to that package
     * alone.
     */
    private void showNotification(Context context, GPushContextPushInfo contextPushInfo, GPushNotificationMsgInfo notificationPushMsgInfo) 
    {
        if (context != null && contextPushInfo != null && notificationPushMsgInfo != null)
        {
        	Intent realIntent = generateNotificationRealIntent(context, contextPushInfo, notificationPushMsgInfo);
        	if (realIntent != null)
        	{
	            //先通过软件包名在手机包管理器中搜索，查看是否安装了这个要推送的应用程序.
	            //只有安装了的话，才进行消息推送.
	            boolean isInstalled = false;
	            List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
	            for (PackageInfo packageInfo : packageInfos) {
	                if (packageInfo.applicationInfo.packageName.equalsIgnoreCase(contextPushInfo.m_strPackageName)) {
	                	isInstalled = true;
	                	break;
	                }
	            }
	            
	            if (isInstalled == true)
	            {
		            Intent notificationReceiver = generateNotificationReceiver(realIntent, contextPushInfo, notificationPushMsgInfo);
		            if (Build.VERSION.SDK_INT >= 12)
		            {
		            	notificationReceiver.setFlags(FLAG_INCLUDE_STOPPED_PACKAGES);
		            }
		            
		            notificationReceiver.setPackage(contextPushInfo.m_strPackageName);
		            context.sendBroadcast(notificationReceiver);
	            }
        	}
        }
    }
}
