/*
 * Replacement for the GamePlus SDK's message utility: a toast on the UI thread, long for errors
 * (type 1) and short otherwise.
 */
package com.nornetia.gameplus.util;

import android.app.Activity;
import android.widget.Toast;

public class AlertAndToastUtil {
    public static void showMessage(final Activity activity, final String message, final int type) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, type == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }
}
