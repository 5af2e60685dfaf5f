/*
 * Turns upgrade events into Android dialogs for an interactive update. The constructor builds a
 * spinner dialog for the MD5 check and a horizontal progress dialog for the download, and the
 * event methods show, update and dismiss them. An update-found result, a failed download or a
 * failed MD5 check each lead to a dialog whose button calls startUpdate on the shared
 * UpgradeUtility with this same object, so the whole cycle reports back here. Dialogs are shown
 * directly, so events must arrive on the UI thread.
 */
package com.nornetia.gameplus.upgrade;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.apache.log4j.Logger;

public class AutoUpgradeCallback implements UpgradeCallback {

	/**
	 * Kept so the bar never moves backwards; it is reset to 0 on start and cancel and set to 100
	 * on success.
	 */
	private int 	nDownloadProgress;							//下载进度(整数百分比)	
	private ProgressDialog downloadDialog;
	private ProgressDialog md5CheckDialog;
	private Logger	myLog;
	/**
	 * A value of 1 or 2 chooses which confirmation dialog appears when an update is found; any
	 * other value shows none.
	 */
	private int	nNetworkStatus;
	private Context myContext;
	private UpgradeUtility myUpgradeUtils;
	
	public Logger	getLogger(){
		if(myLog == null){
			myLog = Logger.getLogger(AutoUpgradeCallback.class);
		}
		return myLog;
	}
	
	public AutoUpgradeCallback(Context context, UpgradeUtility upgradeUtils, int netWorkstatus) {
		myLog		= null;
		nNetworkStatus = 0;
		nDownloadProgress = 0;
		myContext = context;
		myUpgradeUtils = upgradeUtils;
		nNetworkStatus = netWorkstatus;
		md5CheckDialog = new ProgressDialog(myContext);
		md5CheckDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		downloadDialog = new ProgressDialog(myContext);
		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	}

	@Override
	public void	onUpgradeInfoResult(int result, String message) {
	    getLogger().error("onUpgradeInfoResult:result[" + result + "],message[" + message + "]");
		
		// 1 means an update was found; 0 shows nothing; any other code gets a non-cancelable error
		// dialog with the code and message.
		if(result == 1){
			if(nNetworkStatus == 1){
				new AlertDialog.Builder(myContext)
				.setTitle("发现更新")
				.setMessage("发现新版本，请点击确定更新。")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						myUpgradeUtils.startUpdate(AutoUpgradeCallback.this);
					}
				}).show();
			}
			// This prompt adds a cancel button, so the user can decline updating over mobile data.
			if(nNetworkStatus == 2){
				new AlertDialog.Builder(myContext)
				.setTitle("发现更新")
				.setMessage("目前为移动网络环境，是否更新?")
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						myUpgradeUtils.startUpdate(AutoUpgradeCallback.this);
					}
				}).show();
			}
		}else if(result != 0){
			new AlertDialog.Builder(myContext)
			.setTitle("执行更新操作出错")
			.setMessage("错误类型：["+ result + "],错误消息[" + message + "]")
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		}
	}
	
	@Override
	public void onDownloadCancel() {
		getLogger().error("onDownloadCancel");
		downloadDialog.dismiss();
		nDownloadProgress = 0;
	}

	@Override
	public void onDownloadChange(long progress, long total) {
		getLogger().debug("onDownloadChange，progress[" + progress + "],total[" + total + "]");
		// Example: 512 of 2048 gives 25.0, stored as 25. A total of 0 yields Infinity or NaN from
		// float division rather than an exception.
		float rate = ((float)progress) / total * 100;
		// Lower values are ignored, so repeated or late events cannot move the bar back.
		if((int)rate >= nDownloadProgress){
			nDownloadProgress = (int)rate;
			downloadDialog.setProgress(nDownloadProgress);
		}

	}

	@Override
	public void onDownloadFinish(boolean success, final String message) {
		getLogger().error("onDownloadFinish，success[" + success + "],message[" + message + "]");
		if(!success){
			new AlertDialog.Builder(myContext)
			.setTitle("文件下载出错")
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton("重试", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					myUpgradeUtils.startUpdate(AutoUpgradeCallback.this);
				}
			}).show();
		}else{
			nDownloadProgress = 100;
			downloadDialog.setProgress(nDownloadProgress);
		}
		// Runs on both paths, so the progress dialog closes after success and after failure.
		downloadDialog.dismiss();
	}

	@Override
	public void onDownloadStart() {
		getLogger().debug("onDownloadStart");
		// Reset before showing so that a retry starts at zero, not at the previous run's percent.
		nDownloadProgress = 0;
		downloadDialog.setCancelable(false);
		downloadDialog.setMax(100);
		downloadDialog.setProgress(0);
		downloadDialog.setTitle("正在更新...");
		downloadDialog.show();
	}

	@Override
	public void onError(final String message) {
		getLogger().error("onError，message[" + message + "]");
		new AlertDialog.Builder(myContext)
		.setTitle("文件验证出错")
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	@Override
	public void onMD5CheckFinish(boolean success, final String message) {
		getLogger().error("onMD5CheckFinish，success[" + success + "],message[" + message + "]");
		// Dismissed first so the spinner does not stay on top of the error dialog.
		md5CheckDialog.dismiss();
		if(!success){
			new AlertDialog.Builder(myContext)
			.setTitle("文件验证出错")
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton("重试", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					myUpgradeUtils.startUpdate(AutoUpgradeCallback.this);
				}
			}).show();
		}
	}

	@Override
	public void onMD5CheckStart() {
		getLogger().debug("onMD5CheckStart");
		md5CheckDialog.setTitle("MD5文件校验中");
		md5CheckDialog.setMessage("正在检查已经下载完成的文件，请稍等！");
		md5CheckDialog.show();
	}

	@Override
	public void onResetDownload(String message) {
		getLogger().error("onResetDownload，message[" + message + "]");
	}

}
