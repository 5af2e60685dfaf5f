/*
 * Replacement for the GamePlus SDK's toast utility: a short toast.
 */
package com.nornetia.gameplus.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
