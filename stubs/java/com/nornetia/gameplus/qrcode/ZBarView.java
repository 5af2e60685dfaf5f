/*
 * Stand-in for the GamePlus SDK's ZBar scanner view: a QRCodeView that a layout can hold.
 */
package com.nornetia.gameplus.qrcode;

import android.content.Context;
import android.util.AttributeSet;

public class ZBarView extends QRCodeView {
    public ZBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
