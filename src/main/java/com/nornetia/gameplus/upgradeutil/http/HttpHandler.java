/*
 * Handle returned by HttpUtils.send and download; there, cancel turns the pending result into
 * onStopped.
 */
package com.nornetia.gameplus.upgradeutil.http;

/**
 * A running request, which can be cancelled.
 */
public interface HttpHandler {
	void cancel();
}
