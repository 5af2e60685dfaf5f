/*
 * Stand-in for the WeChat API that the game sets up (WeChat can't be had here). WeChat's part is
 * played by the intent that returns to the app: its extras "wx_resp_type" (5 for a pay response),
 * "wx_err_code" and "wx_err_str" are the response that handleIntent hands to the handler's onResp.
 * An intent without "wx_resp_type" carries no response, and handleIntent answers false.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXApi implements IWXAPI {
    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || !intent.hasExtra("wx_resp_type")) {
            return false;
        }
        final int type = intent.getIntExtra("wx_resp_type", 0);
        BaseResp resp = new BaseResp() {
            @Override
            public int getType() {
                return type;
            }
        };
        resp.errCode = intent.getIntExtra("wx_err_code", 0);
        resp.errStr = intent.getStringExtra("wx_err_str");
        // Requests from WeChat never reach onReq here, though the WeChat SDK hands them there.
        handler.onResp(resp);
        return true;
    }
}
