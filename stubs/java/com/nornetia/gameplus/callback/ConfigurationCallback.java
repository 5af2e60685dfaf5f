/*
 * Stand-in for the GamePlus SDK (sign-in and billing): the ConfigurationCallback result callback.
 */
package com.nornetia.gameplus.callback;

import java.util.Map;

public interface ConfigurationCallback {
    void callback(int code, String message, String data);
}
