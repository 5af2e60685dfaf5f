/*
 * Stand-in for the GamePlus SDK's QR code scanner view. The camera is a device that is not
 * rebuilt: the view shows a plain frame and never scans by itself; a scan reaches the delegate only
 * through its onScanQRCodeSuccess, which a caller makes.
 */
package com.nornetia.gameplus.qrcode;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public abstract class QRCodeView extends View {
    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onScanQRCodeOpenCameraError();
    }

    protected Delegate mDelegate;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void showScanRect() {
    }

    public void startCamera() {
    }

    public void stopCamera() {
    }

    public void startSpot() {
    }

    public void stopSpot() {
    }

    public void onDestroy() {
        mDelegate = null;
    }
}
