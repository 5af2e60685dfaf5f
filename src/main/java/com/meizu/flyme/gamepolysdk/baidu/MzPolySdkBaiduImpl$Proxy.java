/*
 * Wraps each overridden Baidu implementation method in an info log under the tag LogProcessor that
 * names the call, then passes the same arguments to the superclass. isChannelFunctionSupported
 * returns the superclass result unchanged. The log is written before delegating, so a call that
 * throws still leaves its entry. Inherited members that are not overridden here run without a log
 * line: the two-argument setGameRoleData, the four-argument callChannelFunction,
 * respPolyCreateOrder and onActivityConfigurationChanged.
 */
package com.meizu.flyme.gamepolysdk.baidu;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.meizu.flyme.gamepolysdk.MzPolySdk;
import com.meizu.flyme.gamepolysdk.dataitem.BuyInfo;
import com.meizu.flyme.gamepolysdk.dataitem.GameRole;

/**
 *
 * 代理类用于分析各个接口
 *
 */
public final class MzPolySdkBaiduImpl$Proxy extends MzPolySdkBaiduImpl {

    @Override
    public void checkUpgrade(Activity activity) {
        Log.i("LogProcessor", "call checkUpgrade");
        super.checkUpgrade(activity);
    }

    /**
     * The parent declares this method protected, and the override widens it to public;
     * innerDestory below does the same.
     */
    @Override
    public void innerInit(Activity activity, MzPolySdk.InitCallback callback) {
        Log.i("LogProcessor", "call innerInit");
        super.innerInit(activity, callback);
    }

    @Override
    public void innerDestory(Activity activity, MzPolySdk.DestoryCallback callback) {
        Log.i("LogProcessor", "call innerDestory");
        super.innerDestory(activity, callback);
    }

    @Override
    public void login(Activity activity, MzPolySdk.LoginCallback callback) {
        Log.i("LogProcessor", "call login");
        super.login(activity, callback);
    }

    @Override
    public void logout(Activity activity) {
        Log.i("LogProcessor", "call logout");
        super.logout(activity);
    }

    @Override
    public void pay(Activity activity, BuyInfo buyInfo, MzPolySdk.PayCallback callback) {
        Log.i("LogProcessor", "call pay");
        super.pay(activity, buyInfo, callback);
    }

    @Override
    public void onActivityBackPress(Activity activity) {
        Log.i("LogProcessor", "call onActivityBackPress");
        super.onActivityBackPress(activity);
    }

    @Override
    public void onActivityDestory(Activity activity) {
        Log.i("LogProcessor", "call onActivityDestory");
        super.onActivityDestory(activity);
    }

    @Override
    public void onActivityNewIntent(Intent intent) {
        Log.i("LogProcessor", "call onActivityNewIntent");
        super.onActivityNewIntent(intent);
    }

    @Override
    public void onActivityPause(Activity activity) {
        Log.i("LogProcessor", "call onActivityPause");
        super.onActivityPause(activity);
    }

    @Override
    public void onActivityRestart(Activity activity) {
        Log.i("LogProcessor", "call onActivityRestart");
        super.onActivityRestart(activity);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i("LogProcessor", "call onActivityResult");
        super.onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void onActivityResume(Activity activity) {
        Log.i("LogProcessor", "call onActivityResume");
        super.onActivityResume(activity);
    }

    @Override
    public void onActivityStart(Activity activity) {
        Log.i("LogProcessor", "call onActivityStart");
        super.onActivityStart(activity);
    }

    @Override
    public void onActivityStop(Activity activity) {
        Log.i("LogProcessor", "call onActivityStop");
        super.onActivityStop(activity);
    }

    /**
     * Only the three-argument overload is logged, and the two-argument one reaches the parent
     * directly.
     */
    @Override
    public void setGameRoleData(GameRole gameRoleData, Activity activity, MzPolySdk.Action action) {
        Log.i("LogProcessor", "call setGameRoleData");
        super.setGameRoleData(gameRoleData, activity, action);
    }

    /**
     * Covers only the two-argument overload; the overload taking a prop and an ExtCallBack is not
     * wrapped.
     */
    @Override
    public void callChannelFunction(Activity activity, int funcType) {
        Log.i("LogProcessor", "call callChannelFunction");
        super.callChannelFunction(activity, funcType);
    }

    @Override
    public boolean isChannelFunctionSupported(int funcType) {
        Log.i("LogProcessor", "call isChannelFunctionSupported");
        return super.isChannelFunctionSupported(funcType);
    }

}
