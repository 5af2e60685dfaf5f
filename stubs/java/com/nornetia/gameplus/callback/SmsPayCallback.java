/*
 * Stand-in for the GamePlus SDK (sign-in and billing): the SMS pay result callback.
 */
package com.nornetia.gameplus.callback;

import java.util.Map;

public interface SmsPayCallback {
    enum SMSTYPE { SUCCESS, FAILED, CANCEL }

    void callback(SMSTYPE type, int code, String message, Map<String, String> data);
}
