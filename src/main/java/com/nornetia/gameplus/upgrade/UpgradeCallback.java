/*
 * Listener whose methods each report one stage of the upgrade flow. The stages are the update-info
 * result, the download's start, progress, cancel and finish, and the MD5 check's start and finish.
 * onError and onResetDownload carry a message.
 */
package com.nornetia.gameplus.upgrade;

/**
 * What an update check, download and MD5 check report, step by step.
 */
public interface UpgradeCallback {
	void onDownloadCancel();

	void onDownloadChange(long progress, long total);

	void onDownloadFinish(boolean success, String message);

	void onDownloadStart();

	void onError(String message);

	void onMD5CheckFinish(boolean success, String message);

	void onMD5CheckStart();

	void onResetDownload(String message);

	void onUpgradeInfoResult(int result, String message);
}
