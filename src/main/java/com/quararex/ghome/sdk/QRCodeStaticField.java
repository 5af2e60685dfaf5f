/*
 * Mutable static fields shared across the QR scan flow, so the activity and dialog read whatever
 * value was set last. The two URL getters join Config.DOMAIN with a fixed path on every call.
 */
package com.quararex.ghome.sdk;

import android.app.Activity;

import com.nornetia.gameplus.config.Config;
import com.quararex.ghome.sdk.common.IGHomeApi;

/**
 * What a QR scan hands from GHome.scanQRCode to QRCodeScanActivity and its login dialog.
 */
public class QRCodeStaticField {
	public static IGHomeApi.Callback qrcodeCallback;
	public static Activity qrcodeActivity;
	public static String qrcodeExtend;
	public static String qrString;
	public static String header;
	public static String codeKey;
	public static String trueCodeKey;
	public static Activity Code2xScan;

	public static String getConfirmLoginQRCodeUrl() {
		return Config.DOMAIN + "/v1/qrcode/confirmLogin";
	}

	public static String getConfirmPayQRCodeUrl() {
		return Config.DOMAIN + "/v1/qrcode/confirmPay";
	}
}
