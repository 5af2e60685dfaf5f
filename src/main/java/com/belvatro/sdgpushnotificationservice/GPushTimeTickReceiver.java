/*
 * Watches the once-a-minute time-tick broadcast and restarts the push service when no running
 * service has GPushService's class name.
 */
package com.belvatro.sdgpushnotificationservice;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class GPushTimeTickReceiver extends BroadcastReceiver {
	public GPushTimeTickReceiver()
	{
		super();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (null == context || null == intent)
		{
			return;
		}
		
		if (intent.getAction().equals(Intent.ACTION_TIME_TICK))
		{
			boolean bIsServiceStarted = false;
			ActivityManager activityManager = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
			// Any running service whose class name equals GPushService's counts as started,
			// whatever package it runs in.
			List<RunningServiceInfo> lstServiceInfos = activityManager.getRunningServices(Integer.MAX_VALUE);
			for (RunningServiceInfo serviceInfo : lstServiceInfos)
			{
				String strComponentServiceClassName = serviceInfo.service.getClassName();
				if (GPushService.class.getName().equals(strComponentServiceClassName))
				{
					bIsServiceStarted = true;
					break;
				}
			}
			
			if (!bIsServiceStarted)
			{
				GPushBaseUtility.doPushServiceLogger("push service is killed, start it.");
				// The restart uses the action and package lookup from GPushInterface, the same
				// route as the notification PendingIntents, rather than naming the class directly.
				Intent serviceIntent = new Intent(GPushInterface.GPUSH_SERVICE_ACTION_NAME);
				serviceIntent.setPackage(GPushInterface.getPushServicePackageName(context));
				context.startService(serviceIntent);
			}
		}
	}

}
