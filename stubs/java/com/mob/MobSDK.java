/*
 * Stand-in for the Mob SDK's initialisation (a social SDK that can't be had): it only logs.
 */
package com.mob;

import android.content.Context;
import android.util.Log;

public class MobSDK {
    public static void init(Context context, String appKey, String appSecret) {
        Log.d("MobSDK", "init " + context.getPackageName() + " " + appKey);
    }
}
