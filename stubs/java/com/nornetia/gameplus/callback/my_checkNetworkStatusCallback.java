/*
 * Stand-in for the GamePlus SDK (sign-in and billing): the my_checkNetworkStatusCallback result callback.
 */
package com.nornetia.gameplus.callback;

import java.util.Map;

public interface my_checkNetworkStatusCallback {
    void callback(Map result);
}
