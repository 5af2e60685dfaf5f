/*
 * Stand-in for the GamePlus SDK's error code table (fetched from its server): it gives back the
 * message passed in; negative codes are errors (type 1), others notices (type 0).
 */
package com.nornetia.gameplus.util;

public class ErrorCodeUtil {
    public static String getMessageByErrorCode(String code, String message) {
        return message;
    }

    public static int getTypeByErrorCode(String code) {
        return code.startsWith("-") ? 1 : 0;
    }
}
