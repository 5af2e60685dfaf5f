/*
 * Stand-in for the poly SDK core (a sign-in and billing aggregator): its usage stats, which log
 * each event with what it carries under the tag UsageStatsAssist.
 */
package com.meizu.flyme.gamepolysdk.assist;

import android.util.Log;

import com.meizu.flyme.gamepolysdk.dataitem.GameRole;

public class UsageStatsAssist {
    public enum PayType { UNKNOW }

    public enum PageType { PAGE_ROLE_CREATE }

    private static void log(String event) {
        Log.i("UsageStatsAssist", event);
    }

    public static void onClickLogin(String appId) {
        log("onClickLogin " + appId);
    }

    public static void onChannelLoginSucc(String appId) {
        log("onChannelLoginSucc " + appId);
    }

    public static void onChannelLoginFail(String appId, String reason) {
        log("onChannelLoginFail " + appId + " " + reason);
    }

    public static void onPayStart(String appId, String roleId, String uid) {
        log("onPayStart " + appId + " role=" + roleId + " uid=" + uid);
    }

    public static void onPay(String orderId, String productId, String productName, double perPrice, int count,
                             String totalPrice, PayType type, String uid, boolean success, String roleId) {
        log("onPay order=" + orderId + " product=" + productId + " name=" + productName + " perPrice=" + perPrice
                + " count=" + count + " total=" + totalPrice + " type=" + type + " uid=" + uid + " success=" + success
                + " role=" + roleId);
    }

    public static void onRoleCreate(GameRole role, String uid, String zoneId, String page) {
        log("onRoleCreate " + role + " uid=" + uid + " zone=" + zoneId + " page=" + page);
    }

    public static void onRoleLogin(GameRole role, String uid, String zoneId) {
        log("onRoleLogin " + role + " uid=" + uid + " zone=" + zoneId);
    }

    public static void onRoleUpgrade(GameRole role, String uid) {
        log("onRoleUpgrade " + role + " uid=" + uid);
    }
}
