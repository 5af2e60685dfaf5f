/*
 * Stand-in for the GamePlus SDK's event report: it logs each report under the tag LogReport.
 */
package com.nornetia.gameplus.log;

import android.content.Context;
import android.util.Log;

public class LogReport {
    public static void logReport(Context context, int type, int code, String indicator, String detail) {
        Log.i("LogReport", "type=" + type + " code=" + code + " indicator=" + indicator + " detail=" + detail);
    }
}
