/*
 * Stand-in for the WeChat SDK's API: it hands an intent from WeChat to the event handler.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
    /**
     * The WeChat SDK's IWXAPI also has registerApp and sendReq, which are missing here.
     */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
