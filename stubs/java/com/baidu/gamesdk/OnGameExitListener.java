/*
 * Stand-in for the Baidu game SDK (sign-in and billing): the exit confirmation's listener.
 */
package com.baidu.gamesdk;

public interface OnGameExitListener {
    void onGameExit();
}
