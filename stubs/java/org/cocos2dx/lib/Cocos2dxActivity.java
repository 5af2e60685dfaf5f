/*
 * Stand-in for the cocos2d-x engine's activity (the engine is not rebuilt). getContext() gives the
 * current one; onCreate makes the game view through onCreateView() and shows it; runOnGLThread runs
 * the task on the UI thread, as there is no GL thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Context sContext;
    protected Cocos2dxGLSurfaceView mGLSurfaceView;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        mGLSurfaceView = onCreateView();
        setContentView(mGLSurfaceView);
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    public void runOnGLThread(Runnable task) {
        // Called on the UI thread, this runs the task at once, whereas cocos2d-x queues it with
        // queueEvent.
        runOnUiThread(task);
    }
}
