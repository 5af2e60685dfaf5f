/*
 * Stand-in for the GamePlus SDK's debug log: it logs under the tag GamePlus.
 */
package com.nornetia.gameplus.log;

import android.util.Log;

public class LogDebugger {
    public static void println(String message) {
        Log.d("GamePlus", message);
    }

    public static void print(String message) {
        Log.d("GamePlus", message);
    }
}
