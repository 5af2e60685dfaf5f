/*
 * Stand-in for the GamePlus SDK (sign-in and billing): the my_guestLoginCallback result callback.
 */
package com.nornetia.gameplus.callback;

import java.util.Map;

public interface my_guestLoginCallback {
    void callback(Map<?, ?> result);
}
