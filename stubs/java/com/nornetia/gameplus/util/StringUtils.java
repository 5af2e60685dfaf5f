/*
 * Replacement for the GamePlus SDK's string utility.
 */
package com.nornetia.gameplus.util;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
