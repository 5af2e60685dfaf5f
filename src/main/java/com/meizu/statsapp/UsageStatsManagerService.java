/*
 * Binds clients to one usage-stats server, built lazily on the first bind from that bind intent's
 * extras; later binds reuse it and ignore their extras. The other lifecycle callbacks only defer
 * to the base class.
 */
package com.meizu.statsapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class UsageStatsManagerService extends Service {

    private IUsageStatsManager server;

    @Override
    public IBinder onBind(Intent intent) {
        if (this.server == null) {
            boolean isOnline = intent.getBooleanExtra("online", false);
            // Upload defaults to true when the extra is missing, unlike online.
            boolean isUpload = intent.getBooleanExtra("upload", true);
            String packageName = intent.getStringExtra("packageName");
            long interval = intent.getLongExtra("hbInterval", 0L);
            int pkgType = intent.getIntExtra("pkgType", 0);
            Context ctx = getApplicationContext();
            // Falls back to the service itself when no application context is available.
            if (ctx == null) {
                ctx = this;
            }
            this.server = UsageStatsManagerServer.create(ctx, isOnline, isUpload, packageName, interval, pkgType);

        }
        return this.server.asBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

}
