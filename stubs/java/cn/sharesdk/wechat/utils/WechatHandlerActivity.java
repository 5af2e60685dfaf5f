/*
 * Stand-in for ShareSDK's WeChat handler activity (a social SDK that can't be had). It plays
 * WeChat's part from its launching intent: the extra "wx_request" ("get" or "show") says which
 * request WeChat makes, and the extra "wx_ext_info", when given, is the extInfo of an app-extend
 * media object (without it the message carries other media). It then finishes.
 */
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXMediaMessage msg = new WXMediaMessage();
        String extInfo = getIntent().getStringExtra("wx_ext_info");
        if (extInfo != null) {
            WXAppExtendObject object = new WXAppExtendObject();
            object.extInfo = extInfo;
            msg.mediaObject = object;
        } else {
            msg.mediaObject = new WXMediaMessage.IMediaObject() {
            };
        }
        if ("get".equals(getIntent().getStringExtra("wx_request"))) {
            onGetMessageFromWXReq(msg);
        } else {
            onShowMessageFromWXReq(msg);
        }
        finish();
    }

    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
