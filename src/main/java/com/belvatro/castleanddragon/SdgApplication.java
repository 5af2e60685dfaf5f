/*
 * Application class that runs the parent SDK application setup, then initialises MobSDK with an
 * app key and secret.
 */
package com.belvatro.castleanddragon;

import com.meizu.flyme.gamepolysdk.MzPolySdkApplication;
import com.mob.MobSDK;

public class SdgApplication extends MzPolySdkApplication{
    @Override
    public void onCreate() {
        super.onCreate();
        MobSDK.init(this,"YOUR_MOB_APP_KEY","YOUR_MOB_APP_SECRET");
    }
}
