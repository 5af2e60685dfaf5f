/*
 * Handles callbacks from WeChat through ShareSDK's handler activity: a message sent from WeChat
 * relaunches this app through its own launch intent, and a message carrying a WXAppExtendObject
 * has its extInfo shown in a short toast.
 */
package com.belvatro.castleanddragon.wxapi;

import android.content.Intent;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

public class WXEntryActivity extends WechatHandlerActivity
{
	@Override
	public void onGetMessageFromWXReq(WXMediaMessage msg)
	{
		if(msg!=null)
		{
			// The launch intent for the app's own package points at its launcher activity.
			Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(getPackageName());
			startActivity(iLaunchMyself);
		}
	}

	// 微信发送请求到第三方应用时，会回调到该方法  
	@Override
	public void onShowMessageFromWXReq(WXMediaMessage msg)
	{
		if(msg!=null && msg.mediaObject!=null && (msg.mediaObject instanceof WXAppExtendObject))
		{
			WXAppExtendObject appdata=(WXAppExtendObject)msg.mediaObject;
			Toast.makeText(this, appdata.extInfo, Toast.LENGTH_SHORT).show();
		}
	}
}
