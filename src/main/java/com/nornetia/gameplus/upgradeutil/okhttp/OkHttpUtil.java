/*
 * Singleton that posts an event code and its JSON as a form to a given URL over one OkHttp client
 * with 5-second connect and read timeouts. sendSubmitSync blocks the calling thread and returns
 * the answer's body. sendSubmitAsync queues the call on OkHttp's dispatcher and only logs how it
 * ended.
 */
package com.nornetia.gameplus.upgradeutil.okhttp;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Submits event reports: a form POST with the event code ("eventcode") and its JSON ("eventinfo").
 */
public class OkHttpUtil {
	private static final String TAG = "OkHttpUtil";
	private static final OkHttpUtil INSTANCE = new OkHttpUtil();
	private final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS)
			.readTimeout(5, TimeUnit.SECONDS).build();

	public static OkHttpUtil getInstance() {
		return INSTANCE;
	}

	private Request submit(String url, String eventCode, String eventInfo) {
		return new Request.Builder().url(url)
				.post(new FormBody.Builder().add("eventcode", eventCode).add("eventinfo", eventInfo).build()).build();
	}

	/** The answer's body, or null when the submit got no answer. */
	public String sendSubmitSync(String url, String eventCode, String eventInfo) {
		try (Response response = client.newCall(submit(url, eventCode, eventInfo)).execute()) {
			// Any HTTP status counts as an answer: the body of a 500 is returned just like that of
			// a 200.
			return response.body().string();
		} catch (IOException e) {
			Log.w(TAG, "submit " + eventCode + " failed: " + e.getMessage());
			return null;
		}
	}

	public void sendSubmitAsync(String url, final String eventCode, String eventInfo) {
		client.newCall(submit(url, eventCode, eventInfo)).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.w(TAG, "submit " + eventCode + " failed: " + e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) {
				Log.d(TAG, "submit " + eventCode + " answered " + response.code());
				// The response is closed without its body being read, which releases the
				// connection.
				response.close();
			}
		});
	}
}
