/*
 * Stand-in for the GamePlus SDK (sign-in and billing): the switches its configuration sets.
 */
package com.nornetia.gameplus.config;

public class Assembly {
    public static boolean showDebugLog = false;
    public static int smsLogin_enable;
    public static int smsCodeLoginEnable;
    public static int showGAPPEnable;
    public static int accountAppLogin_enable;
    public static String accountAppPackageName = "";
    public static String accountAppDownloadUrl = "";
    public static String agreementVersion = "1.0.0";
    public static boolean adBannerEnable;
}
