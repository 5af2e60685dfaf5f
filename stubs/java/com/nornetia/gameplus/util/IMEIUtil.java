/*
 * Replacement for the GamePlus SDK's device id utility: the Android id, and the SIM serial when
 * the SIM can be read ("" otherwise).
 */
package com.nornetia.gameplus.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class IMEIUtil {
    public static String getDeviceIdAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getSimId(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String sim = tm.getSimSerialNumber();
            return sim == null ? "" : sim;
        } catch (SecurityException e) {
            return "";
        }
    }
}
