/*
 * Stand-in for the GamePlus SDK (sign-in and billing): the GlobalCallback result callback.
 */
package com.nornetia.gameplus.callback;

import java.util.Map;

public interface GlobalCallback {
    void callback(Map<?, ?> result);
}
