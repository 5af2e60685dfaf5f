package com.belvatro.castleanddragon.libremotenotification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GcmBroadcastReceiver 
{
    public void onReceive(Context context, Intent intent)
    {
		// Names GcmIntentService inside this app's own package.
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
    }
}
