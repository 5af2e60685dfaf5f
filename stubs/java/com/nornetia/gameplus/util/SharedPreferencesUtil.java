/*
 * Replacement for the GamePlus SDK's preferences utility: boolean settings in its own preferences.
 */
package com.nornetia.gameplus.util;

import android.content.Context;

public class SharedPreferencesUtil {
    private static final String NAME = "gameplus";

    public static boolean getSharedPreferencesValue(Context context, String key, boolean defaultValue) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static void setSharedPreferences(Context context, String key, boolean value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
