/*
 * Stand-in for the GamePlus SDK (sign-in and billing): the my_handshakeCallback result callback.
 */
package com.nornetia.gameplus.callback;

import java.util.Map;

public interface my_handshakeCallback {
    void callback(Map<?, ?> result);
}
