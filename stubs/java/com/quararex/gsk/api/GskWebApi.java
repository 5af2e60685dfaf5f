/*
 * Stand-in for the GSK web API: the WeChat API that the game set up, and the handler that the
 * WeChat pay result is sent to (it logs the result code under the tag GskWebApi).
 */
package com.quararex.gsk.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXApi;

public class GskWebApi {
    public static IWXAPI api = new WXApi();

    public static class wxHandler extends Handler {
        public wxHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            Log.i("GskWebApi", "wx pay result " + msg.what);
        }
    }
}
