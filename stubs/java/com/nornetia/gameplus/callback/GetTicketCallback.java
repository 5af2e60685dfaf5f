/*
 * Stand-in for the GamePlus SDK (sign-in and billing): the GetTicketCallback result callback.
 */
package com.nornetia.gameplus.callback;

import java.util.Map;

public interface GetTicketCallback {
    void callback(int code, String message, Map<String, String> data);
}
