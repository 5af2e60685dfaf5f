/*
 * Forwards every broadcast it receives to GcmIntentService in the same package, extras included,
 * by setting that service as the intent's component and starting the service with it.
 */
package com.belvatro.castleanddragon.libremotenotification;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GcmBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		context.startService(intent.setComponent(comp));
    }
}
