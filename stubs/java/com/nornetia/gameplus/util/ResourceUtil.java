/*
 * Replacement for the GamePlus SDK's resource lookup: resource ids by name in the app's package.
 */
package com.nornetia.gameplus.util;

import android.content.Context;

public class ResourceUtil {
    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }
}
