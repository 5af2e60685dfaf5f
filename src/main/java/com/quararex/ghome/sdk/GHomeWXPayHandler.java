/*
 * Receives WeChat SDK callbacks for the pay activity as one shared instance. handle() registers it
 * with GHomeWXPayActivity and destroy() unregisters it. onCreate and onNewIntent record the
 * activity and pass its intent to the IWXAPI taken from GskWebApi.api, which calls back onResp.
 */
package com.quararex.ghome.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;

import com.nornetia.gameplus.util.ToastUtil;
import com.quararex.ghome.sdk.common.GHomeActivityListener;
import com.quararex.ghome.sdk.common.GHomeWXPayActivity;
import com.quararex.gsk.api.GskWebApi;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class GHomeWXPayHandler implements GHomeActivityListener, IWXAPIEventHandler {
	
	/**
	 * Null when GskWebApi.api was null at onCreate; in that case no intent is handed to the SDK.
	 */
	private IWXAPI api;
	private Activity activity;
	
	/**
	 * Loaded on the first getInstance call, so the single instance is built lazily and only once.
	 */
	private static class GHomeWXPayHandlerHolder {
		
		final static GHomeWXPayHandler INSTANCE = new GHomeWXPayHandler();
	}
	
	private GHomeWXPayHandler() {
		
	}
	
	public static GHomeWXPayHandler getInstance() {
		return GHomeWXPayHandlerHolder.INSTANCE;
	}
	
	public void destroy() {
		
		GHomeWXPayActivity.destroyWXPayListener();
	}

	public void handle() {
		
		GHomeWXPayActivity.setWXPayListener(this);
	}


	@Override
	public void onCreate(Activity activity) {

		this.activity = activity;
		api = GskWebApi.api;
		if (api != null) {

			api.handleIntent(activity.getIntent(), this);
		}
	}

	@Override
	public void onNewIntent(Intent intent, Activity activity) {
		
		this.activity = activity;
		// Keeps getIntent in step with the intent now being handled.
		activity.setIntent(intent);
		if (api != null) {
			
			api.handleIntent(intent, this);
		}
	}

	@Override
	public void onReq(BaseReq req) {
		
	}

	@Override
	public void onResp(BaseResp resp) {
		
		// 5: WeChat pay response
		if (resp.getType() == 5) {
			
			// Only -1 shows a toast: errStr when it is non-empty, else a fixed failure text.
			if (resp.errCode == -1) {
				
				if (resp.errStr != null && !"".equals(resp.errStr)) {
					
					ToastUtil.showMessage(activity, resp.errStr);
				} else {
					
					ToastUtil.showMessage(activity, "支付失败");
				}
			}
			// Every pay errCode, success included, reaches wxHandler as Message.what.
			GskWebApi.wxHandler handler = new GskWebApi.wxHandler();
            Message msg = new Message();
            msg.what = resp.errCode;
            handler.sendMessage(msg);
		}
		// Runs for every response type.
		activity.finish();
	}
	
}
