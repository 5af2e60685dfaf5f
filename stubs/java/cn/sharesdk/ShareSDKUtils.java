/*
 * Stand-in for ShareSDK's set-up call (a social SDK that can't be had): it only logs.
 */
package cn.sharesdk;

import android.util.Log;

public class ShareSDKUtils {
    public static void prepare() {
        Log.d("ShareSDKUtils", "prepare");
    }
}
