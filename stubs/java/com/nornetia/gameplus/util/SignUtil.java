/*
 * Replacement for the GamePlus SDK's request signature: the upper-case MD5 of the values joined
 * with '&' followed by the request key.
 */
package com.nornetia.gameplus.util;

import android.text.TextUtils;

import com.nornetia.gameplus.config.Config;

public class SignUtil {
    public static String sign(String... values) {
        return MD5Util.md5(TextUtils.join("&", values) + Config.RANDOM_KEY).toUpperCase();
    }
}
