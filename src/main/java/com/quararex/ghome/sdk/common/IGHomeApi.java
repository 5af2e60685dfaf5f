/*
 * Contract of the GHome SDK: setup, forwarding of the activity lifecycle, account, payment, area
 * and product config, QR scanning, a float icon and the remaining activity callbacks. Results come
 * back through the nested Callback as a code, a message and a string map. Several calls come in
 * overloads: loginArea with or without a group, pay in three shapes, and onNewIntent with or
 * without the activity.
 */
package com.quararex.ghome.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.Map;

/**
 * The GHome API that each channel implements; GHomeApiBase gives its defaults.
 */
public interface IGHomeApi {
	interface Callback {
		/**
		 * The single result method shared by every asynchronous call; data holds the result's
		 * named values as strings.
		 */
		void callback(int code, String msg, Map<String, String> data);
	}

	void initialize(Activity activity, String gameId, Callback callback);

	void create(Activity activity);

	void start(Activity activity);

	void restart(Activity activity);

	void resume(Activity activity);

	void pause(Activity activity);

	void stop(Activity activity);

	void destroy(Activity activity);

	void login(Activity activity, Callback callback);

	void logout(Activity activity, Callback callback);

	void switchAccount(Activity activity, Callback callback);

	void loginArea(Activity activity, String areaId);

	void loginArea(Activity activity, String areaId, String groupId);

	void getTicket(Activity activity, String appId, String areaId, Callback callback);

	/**
	 * The three pay overloads differ in what identifies the item: a productId, an itemName with
	 * money, or all three.
	 */
	void pay(Activity activity, String orderId, String areaId, String productId, String extend, Callback callback);

	void pay(Activity activity, String orderId, String areaId, String itemName, String money, String extend,
			Callback callback);

	void pay(Activity activity, String orderId, String areaId, String productId, String itemName, String money,
			String extend, Callback callback);

	void reorder(Activity activity, Callback callback);

	void checkOrder(Activity activity, Callback callback);

	void getAreaConfig(Activity activity, Callback callback);

	void getProductConfig(Activity activity, Callback callback);

	/**
	 * Generic entry: the command number picks the operation and params carry its string inputs.
	 */
	void doExtend(Activity activity, int command, Map<String, String> params, Callback callback);

	void scanQRCode(Activity activity, String qrcodeExtend, Callback callback);

	void showFloatIcon(Activity activity, boolean isShow, int posXRatio);

	void setGameEngine(String gameEngine);

	void setReleaseEnvironment(boolean release);

	String getChannelCode();

	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

	void onBackPressed(Activity activity);

	void onConfigurationChanged(Activity activity, Configuration config);

	boolean onKeyDown(Activity activity, int keyCode, KeyEvent event);

	boolean onKeyUp(Activity activity, int keyCode, KeyEvent event);

	void onNewIntent(Intent intent);

	void onNewIntent(Activity activity, Intent intent);

	void onRestoreInstanceState(Activity activity, Bundle savedInstanceState);

	void onSaveInstanceState(Activity activity, Bundle outState);
}
