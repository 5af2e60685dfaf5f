/*
 * Stand-in for the GamePlus SDK (sign-in and billing): the my_activateCodeCallback result callback.
 */
package com.nornetia.gameplus.callback;

import java.util.Map;

public interface my_activateCodeCallback {
    void callback(int code, Map<?, ?> data);
}
