/*
 * On BOOT_COMPLETED it starts the push service again. It collects this app's package name,
 * launcher activity class, app_id string and version name, logs them, and sends them as extras on
 * a GPUSH_SERVICE_ACTION_NAME intent aimed at the package that
 * GPushInterface.getPushServicePackageName returns. The boot message is logged before the action
 * is checked, so it appears for other actions too.
 */
package com.belvatro.sdgpushnotificationservice;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class GPushBootCompleteReceiver extends BroadcastReceiver
{
	
	private static final String BOOT_COMPLETE_ACTION = "android.intent.action.BOOT_COMPLETED";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (context == null || intent == null)
		{
			return;
		}
		
		GPushBaseUtility.doPushServiceLogger("boot complete, start push service.");
		
		String strIntentActionName = intent.getAction();
		if (strIntentActionName.equals(BOOT_COMPLETE_ACTION))
		{
			Intent serviceIntent = new Intent(GPushInterface.GPUSH_SERVICE_ACTION_NAME);
			PackageManager packageManager =context.getPackageManager();
			// The launcher activity's class name is what gets sent as the classname extra.
			Intent intentThis = packageManager.getLaunchIntentForPackage(context.getPackageName());
			ComponentName componentName = intentThis.getComponent();
			String strActivityName = componentName.getClassName();
			
			String pkgAppVersion = GPushBaseUtility.getAppVersion(context);
			
			String strAppID = "";
			String strAppIDKeyName = "app_id";
			// Looked up by name at runtime; getIdentifier returns 0 when there is no string named
			// app_id, and strAppID then stays empty.
			int nAppIDResID = context.getResources().getIdentifier(strAppIDKeyName, "string", context.getPackageName());
			if (nAppIDResID != 0)
			{
				strAppID = context.getResources().getString(nAppIDResID);
			}
			
			String strLogInfo = "context info is: ";
			strLogInfo += "package name is: ";
			strLogInfo += context.getPackageName();
			strLogInfo += " class name is: ";
			strLogInfo += strActivityName;
			strLogInfo += " app id is: ";
			strLogInfo += strAppID;
			strLogInfo += "app version is: ";
			strLogInfo += pkgAppVersion;
			GPushBaseUtility.doPushServiceLogger(strLogInfo);
			
			serviceIntent.putExtra("packagename", context.getPackageName());
			serviceIntent.putExtra("classname", strActivityName); 
			serviceIntent.putExtra("appid", strAppID);
			serviceIntent.putExtra("appversion", pkgAppVersion);
			
			String strPushServicePackageName = GPushInterface.getPushServicePackageName(context);
			// setPackage makes the intent explicit, which newer Android versions require for
			// startService.
			serviceIntent.setPackage(strPushServicePackageName);
			context.startService(serviceIntent);
		}
		
	}

}
