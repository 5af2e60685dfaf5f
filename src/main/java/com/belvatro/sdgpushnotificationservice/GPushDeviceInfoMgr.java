/*
 * Static readers of device facts that take what they need from a Context or from Build. The
 * readers that can fail turn a null answer or a RuntimeException into an empty string. That lets
 * getDeviceID test isEmpty to fall back from the IMEI to the Android id. GetNetworkType answers
 * "none" whenever no connected network is found.
 */
package com.belvatro.sdgpushnotificationservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device facts for the push server: ids, OS, maker and network. A fact that can't be read is "".
 */
public class GPushDeviceInfoMgr {
	public static String getAndroidID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Settings.Secure can return null, and callers get "" in its place so they never need a
		// null check.
		return id == null ? "" : id;
	}

	public static String getImei(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm == null ? null : tm.getImei();
			return imei == null ? "" : imei;
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** The IMEI when it can be read, else the Android id: what the push server knows the device by. */
	public static String getDeviceID(Context context) {
		String imei = getImei(context);
		return imei.isEmpty() ? getAndroidID(context) : imei;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/** "wifi", "mobile", another connected network's type name in lower case, or "none". */
	public static String GetNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A missing ConnectivityManager, no active network and a network that is still connecting
		// all count as "none".
		if (info == null || !info.isConnected()) {
			return "none";
		}
		switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return "wifi";
			case ConnectivityManager.TYPE_MOBILE:
				return "mobile";
			default:
				return info.getTypeName().toLowerCase();
		}
	}
}
