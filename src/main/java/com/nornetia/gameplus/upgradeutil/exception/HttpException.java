/*
 * Checked exception carrying a status code next to its message and cause; HttpUtils builds it with
 * 0 for a request that ended in an IOException.
 */
package com.nornetia.gameplus.upgradeutil.exception;

/**
 * A failed request: its HTTP status, or 0 when no answer came.
 */
public class HttpException extends Exception {
	private final int exceptionCode;

	public HttpException(int exceptionCode, String message, Throwable cause) {
		super(message, cause);
		this.exceptionCode = exceptionCode;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
