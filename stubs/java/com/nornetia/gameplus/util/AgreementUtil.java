/*
 * Replacement for the GamePlus SDK's agreement utility: the agreement needs an update when the
 * configured version differs from the stored one; the new version is stored.
 */
package com.nornetia.gameplus.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AgreementUtil {
    public static boolean isAgreementNeedUpdate(Context context, String version) {
        SharedPreferences prefs = context.getSharedPreferences("gameplus_agreement", Context.MODE_PRIVATE);
        boolean changed = !String.valueOf(version).equals(prefs.getString("version", null));
        prefs.edit().putString("version", version).apply();
        return changed;
    }
}
