/*
 * Stand-in for the poly SDK core's channel utility. The real one decodes hidden channel keys; no
 * decoder is written here, so it returns its argument.
 */
package com.meizu.flyme.gamepolysdk.util;

public class ChannelUtil {
    public static String getOperatedChannelInfo(String value) {
        return value;
    }
}
