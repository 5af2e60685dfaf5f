/*
 * Holds the HttpMethod enum: HttpUtils.send posts a form for POST, sends HEAD as is, and treats
 * GET as the builder default.
 */
package com.nornetia.gameplus.upgradeutil.http.client;

/**
 * HTTP request kinds.
 */
public class HttpRequest {
	public enum HttpMethod {
		GET, POST, HEAD
	}
}
