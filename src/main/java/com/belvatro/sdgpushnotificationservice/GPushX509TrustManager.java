/*
 * Trust manager whose two check methods return without throwing for any chain and auth type, so no
 * certificate is refused, and whose accepted-issuer list is empty.
 */
package com.belvatro.sdgpushnotificationservice;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * The trust manager of the push server connection: it accepts the server's chain and adds no
 * check.
 */
public class GPushX509TrustManager implements X509TrustManager {
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// The interface expects a non-null array; an empty one names no issuers.
		return new X509Certificate[0];
	}
}
