/*
 * Binder stub for the usage stats service that holds only the settings it was created with. The
 * static create logs every argument and then calls the private constructor. Because every field is
 * final, a server's settings can't change after create.
 */
package com.meizu.statsapp;

import android.content.Context;
import android.util.Log;

/**
 * The usage stats service's binder, made with the settings of the first bind.
 */
public class UsageStatsManagerServer extends IUsageStatsManager.Stub {
    /**
     * Package-private and final: code in this package reads these fields directly, and nothing can
     * reassign them after construction.
     */
    final Context context;
    final boolean online;
    final boolean upload;
    final String packageName;
    final long interval;
    final int pkgType;

    private UsageStatsManagerServer(Context context, boolean online, boolean upload, String packageName,
                                    long interval, int pkgType) {
        this.context = context;
        this.online = online;
        this.upload = upload;
        this.packageName = packageName;
        this.interval = interval;
        this.pkgType = pkgType;
    }

    public static UsageStatsManagerServer create(Context context, boolean online, boolean upload,
                                                 String packageName, long interval, int pkgType) {
        // Logged before construction, so every create call leaves exactly one line showing all six
        // settings.
        Log.i("UsageStatsManagerServer", "create online=" + online + " upload=" + upload + " package="
                + packageName + " interval=" + interval + " pkgType=" + pkgType);
        return new UsageStatsManagerServer(context, online, upload, packageName, interval, pkgType);
    }
}
