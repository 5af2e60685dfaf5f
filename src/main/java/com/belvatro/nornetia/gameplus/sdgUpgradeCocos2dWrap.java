/*
 * Static facade that lets game code drive the upgrade library from a Cocos2d-x activity. InitWrap
 * must run first to store the activity, because getUpgradeUtils lazily builds the shared
 * UpgradeUtility and a callback bound to whatever activity is stored at that moment. The flags
 * bInit and bStart gate the calls: startUpdate needs a prior init and no running update, and
 * stopUpdate needs both flags set. startAutoUpdate checks only bStart.
 */
package com.belvatro.nornetia.gameplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.nornetia.gameplus.upgrade.UpgradeUtility;

import org.cocos2dx.lib.Cocos2dxActivity;

public class sdgUpgradeCocos2dWrap{
	
	private static  Cocos2dxActivity appContext = null;
	private static UpgradeUtility upgradeUtils = null;
	private static sdgUpgradeCocos2dCallback callback = null;
	private static boolean bInit = false;
	private static boolean bStart = false;
	public static int InitUpgrade(){
		// Same as InitUpgrade(int) with the fixed value 1000; bInit is set whatever code comes
		// back.
		int ret = getUpgradeUtils().InitUpgrade(appContext, 1000);
		bInit = true;
		return ret;
	}
	
	public static int InitUpgrade(int newSID){
		int ret = getUpgradeUtils().InitUpgrade(appContext, newSID);
		bInit = true;
		return ret;
	}
	
	public static void InitUpgradeAsync(){
		getUpgradeUtils().InitUpgradeAsync(appContext, callback);
		bInit = true;
	}
	
	public static int InitUpgradeDebug(String upgradeService){
		return -1;
	}
    
	/**
	 * A null activity is ignored, so any earlier one is kept.
	 */
	public static void InitWrap(Cocos2dxActivity appActivity){
		if(appActivity != null){
			appContext = appActivity;
		}
	}
	
	public static int checkNetworkStatus(boolean onlyWifi){
		return getUpgradeUtils().checkNetworkStatus(appContext, onlyWifi);
	}
	
	/**
	 * The callback is created once and keeps the activity present on first use; a later InitWrap
	 * does not rebind it.
	 */
	private static UpgradeUtility getUpgradeUtils(){
		if(upgradeUtils == null){
			upgradeUtils = new UpgradeUtility();
		}
		if(callback == null){
			callback = new sdgUpgradeCocos2dCallback(appContext);
		}
		return upgradeUtils;
	}
	
	public static void startAutoUpdate(){
		if(!bStart){
			getUpgradeUtils().startAutoUpdate(appContext);
			bStart = true;
		}
	}
	
	public static void startUpdate(){
		if(bInit && !bStart){
			getUpgradeUtils().startUpdate(callback);
			bStart = true;
		}
		
	}
	
	public static void stopUpdate(){
		if(bInit && bStart){
			getUpgradeUtils().stopUpdate();
			bStart = false;
		}
	}
	/*******************************************************************************
	 * 作用：测试自动更新 
	 * 输入：无
	 * 返回：无
	 ******************************************************************************/
    public static void testAutoUpgrade()
	{
	    Log.v("jason", "testAutoUpgrade");
		startAutoUpdate();
	}
    
	/*******************************************************************************
	 * 作用：测试普通下载文件升级 
	 * 输入：无
	 * 返回：无
	 ******************************************************************************/
	public static void testNormalUpgrade()
	{
		// Returns silently unless the network check gives exactly 1.
		if (checkNetworkStatus(false)!=1)
		{
			return;
		}
		
		//查询是否有更新
		int nUpgrade = InitUpgrade();
		// Only codes 1 and 2 lead to the prompt; any other result returns without a dialog.
		if (nUpgrade != 1 && nUpgrade != 2)
		{
			return;
		}
		
		new AlertDialog.Builder(appContext)
			.setTitle("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd")
			.setMessage("\ufffd\ufffd\ufffd\ufffd\ufffd\u00b0\u6c7e\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00a1\ufffd")
			.setPositiveButton("\u0237\ufffd\ufffd", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Works only because InitUpgrade above set bInit, and only if no update is
					// already started.
					startUpdate();
				}
			}).show();		
	}
}
