/*
 * Defines the int codes the SDK hands to callers: user events as small positive numbers, and
 * outcomes as zero or negative numbers. Many of these codes are mapped to Chinese display text in
 * a SparseArray that the static block fills once, when the class loads. getErrorMsg looks a code
 * up in that table and falls back to a fixed unknown-error text for any code without an entry.
 */
package com.quararex.ghome.sdk.common;

import android.util.SparseArray;

/**
 * 错误码与用户事件定义
 *
 */
public class Constants {

	/**
	 * 用户事件-渠道用户中心注销
	 */
	public static final int EVENT_ACCOUNT_LOGOUT = 0x01;

	/**
	 * 用户事件-游戏退出
	 */
	public static final int EVENT_GAME_FORCE_CLOSE = 0x02;
	/**
	 * Has no entry in MAP_ERROR_CODE, so getErrorMsg returns the unknown-error text for this
	 * event.
	 */
	public static final int EVENT_ACCOUNT_CHANGED = 0x03;
	/**
	 * Also missing from MAP_ERROR_CODE, so it gets the same unknown-error fallback as
	 * EVENT_ACCOUNT_CHANGED.
	 */
	public static final int EVENT_ACCOUNT_LOGOUT_ONLY = 0x04;

	/**
	 * 操作成功。
	 */
	public static final int ERROR_CODE_SUCCESS = 0;

	/**
	 * 登录已取消。
	 */
	public static final int ERROR_CODE_LOGIN_CANCEL = -100;

	/**
	 * 扫码取消。
	 */
	public static final int ERROR_CODE_QRCANCELED = -10869640;

	/**
	 * 扫码登录成功。
	 */
	public static final int ERROR_CODE_QRLOGIN_SUCCESS = -10869637;

	/**
	 * 扫码支付成功。
	 */
	public static final int ERROR_CODE_QRPAY_SUCCESS = -10869638;

	/**
	 * 扫码二维码内容非登录亦非支付。
	 */
	public static final int ERROR_CODE_QRRESULT = -10869639;
	/**
	 * 检查补单时用户取消操作。
	 */
	public static final int ERROR_CHECK_ORDER_CANCEL = -10869641;

	/**
	 * 渠道方错误。
	 */
	public static final int ERROR_CHANNEL_RETURN = -10869603;
	/**
	 * 网络超时。
	 */
	public static final int ERROR_NETWORK_TIMEOUT = -10869601;
	/**
	 * 服务端返回错误。
	 */
	public static final int ERROR_SERVER_RETURN = -10869602;

	/**
	 * 支付失败。
	 */
	public static final int ERROR_PAY_FAILED = -10869604;
	
	/**
	 * 未收到支付结果，支付暂未成功。
	 */
	public static final int ERROR_PAY_RESULT_NOT_GET = -10869605;

	/**
	 * 支付成功但未交付道具。
	 */
	public static final int ERROR_PAY_SUCCESS_NOT_SEND_GOODS = -10869606;
	/**
	 * 用户未登录。
	 */
	public static final int ERROR_USER_NOT_LOGIN = -10869607;

	/**
	 * 登录失败。
	 */
	public static final int ERROR_LOGIN_FAILED = -10869608;

	/**
	 * 取消支付。
	 */
	public static final int ERROR_PAY_CANCEL = -10869609;

	/**
	 * 初始化失败。
	 */
	public static final int ERROR_INIT_FAILED = -10869610;

	/**
	 * 初始化未完成。
	 */
	public static final int ERROR_INIT_NOT_FINISHED = -10869611;

	/**
	 * 参数错误。
	 */
	public static final int ERROR_PARAMS_ERROR = -10869612;

	/**
	 * 不支持的操作。
	 */
	public static final int ERROR_OPERATION_NOT_SUPPORTED = -10869613;
	/**
	 * 该商品不可重复购买。
	 */
	public static final int ERROR_REPEAT_PURCHASE_NOT_PERMITTED = -10869614;

	/**
	 * 订单校验未通过。
	 */
	public static final int ERROR_GUEST_ORDERID_NOT_PASS = -10869633;

	/**
	 * 有未完成订单。
	 */
	public static final int ERROR_GUEST_ORDERID_NOT_FINISH = -10869632;

	/**
	 * 指定的订单号不存在。
	 */
	public static final int ERROR_GUEST_ORDERID_NOT_EXIT = -10869631;

	/**
	 * Maps most codes to display text, but ERROR_CHECK_ORDER_CANCEL, the three ERROR_GUEST_ORDERID
	 * codes and the two undocumented events have no entry. It is created with capacity 0 and grows
	 * as the static block adds entries.
	 */
	public final static SparseArray<String> MAP_ERROR_CODE = new SparseArray<String>(0);
	static {
		MAP_ERROR_CODE.put(ERROR_CODE_SUCCESS, "操作成功。");
		MAP_ERROR_CODE.put(ERROR_CODE_LOGIN_CANCEL, "登录已取消。");
		// The stored text can be longer than the constant's own description; the timeout entry,
		// for example, also asks the user to retry later.
		MAP_ERROR_CODE.put(ERROR_NETWORK_TIMEOUT, "网络超时，请稍候再试。");
		MAP_ERROR_CODE.put(ERROR_SERVER_RETURN, "服务端错误。");
		MAP_ERROR_CODE.put(ERROR_CHANNEL_RETURN, "渠道方错误。");
		MAP_ERROR_CODE.put(ERROR_PAY_FAILED, "支付失败，请稍候再试。");
		MAP_ERROR_CODE.put(ERROR_PAY_RESULT_NOT_GET, "支付暂未成功。");
		MAP_ERROR_CODE.put(ERROR_PAY_SUCCESS_NOT_SEND_GOODS,
				"支付暂未成功，如有问题请联系客服！");
		MAP_ERROR_CODE.put(ERROR_USER_NOT_LOGIN, "请先登陆！");
		MAP_ERROR_CODE.put(ERROR_LOGIN_FAILED, "登陆失败，请稍候再试！");
		MAP_ERROR_CODE.put(ERROR_PAY_CANCEL, "取消支付！");
		MAP_ERROR_CODE.put(ERROR_INIT_FAILED, "初始化失败！");
		MAP_ERROR_CODE.put(ERROR_INIT_NOT_FINISHED, "初始化未完成！");
		MAP_ERROR_CODE.put(ERROR_PARAMS_ERROR, "参数错误！");
		MAP_ERROR_CODE.put(ERROR_OPERATION_NOT_SUPPORTED, "操作不支持！");
		MAP_ERROR_CODE.put(ERROR_REPEAT_PURCHASE_NOT_PERMITTED,
				"该商品不可重复购买！");

		MAP_ERROR_CODE.put(ERROR_CODE_QRLOGIN_SUCCESS, "扫码登录成功");
		MAP_ERROR_CODE.put(ERROR_CODE_QRPAY_SUCCESS, "扫码支付成功");
		MAP_ERROR_CODE.put(ERROR_CODE_QRRESULT, "二维码内容非登录亦非支付");
		MAP_ERROR_CODE.put(ERROR_CODE_QRCANCELED, "扫码取消");

		// Events share this table with error codes without colliding, because every event here is
		// positive and every error code is zero or negative.
		MAP_ERROR_CODE.put(EVENT_ACCOUNT_LOGOUT, "渠道用户中心注销！");
		MAP_ERROR_CODE.put(EVENT_GAME_FORCE_CLOSE, "游戏退出！");
	}

	/**
	 * Example: getErrorMsg(-10869601) gives "网络超时，请稍候再试。", while getErrorMsg(3) gives "未知错误。"
	 * because 3 has no entry.
	 */
	public static String getErrorMsg(int code) {
		return MAP_ERROR_CODE.get(code, "未知错误。");
	}

}
