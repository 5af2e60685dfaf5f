/*
 * Replacement for the GamePlus SDK's POST request: its URL, form body and signature, with the
 * result callbacks that GLRequestExecutor calls on its worker thread (they log by default).
 */
package com.nornetia.gameplus.api.impl.network;

import com.nornetia.gameplus.log.LogDebugger;

import java.util.Map;

public class GLPostRequest {
    final String url;
    final String body;
    final String sign;

    public GLPostRequest(String url, String body, String sign) {
        this.url = url;
        this.body = body;
        this.sign = sign;
    }

    protected void onSuccess(Map<?, ?> response) {
        LogDebugger.println("GLPostRequest success " + url + " " + response);
    }

    protected void onFailure(Map<?, ?> response) {
        LogDebugger.println("GLPostRequest failure " + url + " " + response);
    }
}
