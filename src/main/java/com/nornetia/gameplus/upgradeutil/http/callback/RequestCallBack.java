/*
 * Callback base where onStart, onLoading and onStopped default to doing nothing, so only onSuccess
 * and onFailure must be written. HttpUtils calls at most one of onSuccess, onFailure or onStopped
 * per request, after onStart.
 */
package com.nornetia.gameplus.upgradeutil.http.callback;

import com.nornetia.gameplus.upgradeutil.exception.HttpException;
import com.nornetia.gameplus.upgradeutil.http.ResponseInfo;

/**
 * A request's progress and result, told on the main thread.
 */
public abstract class RequestCallBack<T> {
	public void onStart() {
	}

	public void onLoading(long total, long current, boolean isUploading) {
	}

	public void onStopped() {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}
