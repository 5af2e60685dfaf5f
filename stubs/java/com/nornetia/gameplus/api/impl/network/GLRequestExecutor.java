/*
 * Replacement for the GamePlus SDK's request executor, over OkHttp. doAsync posts the request's
 * body (form encoded) to its URL off the main thread, with the signature in the "sign" header. The
 * answer is a JSON object, read in the charset it names or else as ISO-8859-1 characters (its
 * callers decode those again), whose fields reach the request as text: onSuccess when its code is
 * 0, onFailure otherwise, or on a network error with a "message".
 */
package com.nornetia.gameplus.api.impl.network;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GLRequestExecutor {
    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();

    public static void doAsync(final GLPostRequest request) {
        WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> fields = new HashMap<String, String>();
                boolean success = false;
                try {
                    Request post = new Request.Builder().url(request.url).header("sign", request.sign)
                            .post(RequestBody.create(FORM, request.body)).build();
                    try (Response response = CLIENT.newCall(post).execute()) {
                        MediaType type = response.body().contentType();
                        JSONObject json = JSON.parseObject(new String(response.body().bytes(),
                                type == null ? StandardCharsets.ISO_8859_1 : type.charset(StandardCharsets.ISO_8859_1)));
                        for (Map.Entry<String, Object> entry : json.entrySet()) {
                            fields.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
                        }
                        success = "0".equals(fields.get("code"));
                    }
                } catch (Exception e) {
                    fields.put("message", String.valueOf(e.getMessage()));
                }
                if (success) {
                    request.onSuccess(fields);
                } else {
                    request.onFailure(fields);
                }
            }
        });
    }
}
