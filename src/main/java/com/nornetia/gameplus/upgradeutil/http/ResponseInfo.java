/*
 * Immutable pair of the HTTP status and the typed result: a body String from send, or the written
 * File from download.
 */
package com.nornetia.gameplus.upgradeutil.http;

/**
 * A finished request's HTTP status and result.
 */
public class ResponseInfo<T> {
	public final int statusCode;
	public final T result;

	public ResponseInfo(int statusCode, T result) {
		this.statusCode = statusCode;
		this.result = result;
	}
}
