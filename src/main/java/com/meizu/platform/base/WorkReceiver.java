/*
 * Routes each broadcast through the shared task hub: it initialises the hub with the receiving
 * context and submits a task that calls the subclass's handleReceive.
 */
package com.meizu.platform.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.stone.myapplication.interfaces.AppTaskHub;

public abstract class WorkReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // init
        AppTaskHub.getInstance().init(context);
        AppTaskHub.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                handleReceive(context, intent);
                // Runs only after handleReceive returns normally; a thrown exception skips it.
                AppTaskHub.getInstance().onTaskEnd();
            }
        });
    }

    public abstract void handleReceive(Context context, Intent intent);

}
