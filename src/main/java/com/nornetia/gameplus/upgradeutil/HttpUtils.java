/*
 * Runs form requests and file downloads on a shared cached thread pool over OkHttp, and posts each
 * callback step to the main thread through mainHandler. send and download each build a Task, hand
 * it to WORKERS and return it as the HttpHandler used to cancel. Task.run posts onStart, calls the
 * subclass's execute, then posts exactly one of onSuccess, onFailure or onStopped. Every request
 * gets a fresh client derived from BASE_CLIENT with the timeout current at that moment.
 */
package com.nornetia.gameplus.upgradeutil;

import android.os.Handler;
import android.os.Looper;

import com.nornetia.gameplus.upgradeutil.exception.HttpException;
import com.nornetia.gameplus.upgradeutil.http.HttpHandler;
import com.nornetia.gameplus.upgradeutil.http.RequestParams;
import com.nornetia.gameplus.upgradeutil.http.ResponseInfo;
import com.nornetia.gameplus.upgradeutil.http.callback.RequestCallBack;
import com.nornetia.gameplus.upgradeutil.http.client.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.NameValuePair;

/**
 * Requests and downloads over OkHttp, run off the main thread; every callback is told on the main
 * thread. A request that gets an answer succeeds whatever its HTTP status; only a request that gets
 * none fails. A download with autoResume continues a partial file with a Range request.
 */
public class HttpUtils {
	/**
	 * One shared base client; client() derives from it, so clients with different timeouts still
	 * share its connection pool and dispatcher.
	 */
	private static final OkHttpClient BASE_CLIENT = new OkHttpClient();
	/**
	 * Cached pool: each task takes an idle thread or a new one, so requests and downloads run at
	 * the same time with no fixed cap.
	 */
	private static final ExecutorService WORKERS = Executors.newCachedThreadPool();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Milliseconds, used for both the connect and read timeouts; the default 15000 is 15 s.
	 */
	private int timeout = 15000;

	public HttpUtils configTimeout(int timeout) {
		this.timeout = timeout;
		// Returns this so the call can be chained, e.g. new
		// HttpUtils().configTimeout(5000).send(...).
		return this;
	}

	private OkHttpClient client() {
		// Built per call, so a changed timeout only affects requests whose execute runs
		// afterwards.
		return BASE_CLIENT.newBuilder().connectTimeout(timeout, TimeUnit.MILLISECONDS)
				.readTimeout(timeout, TimeUnit.MILLISECONDS).build();
	}

	private void post(Runnable task) {
		// Every callback goes through here, so callbacks run on the main thread in the order they
		// were posted.
		mainHandler.post(task);
	}

	/** A cancellable task: once cancelled, its callback gets onStopped instead of a result. */
	private abstract class Task<T> implements Runnable, HttpHandler {
		final RequestCallBack<T> callback;
		/**
		 * volatile because cancel runs on the caller's thread while run and the download loop read
		 * the flag on a worker thread.
		 */
		volatile boolean cancelled;
		/**
		 * Assigned by execute on the worker; cancel reads it once into a local so the null check
		 * and the cancel act on the same value.
		 */
		volatile Call call;

		Task(RequestCallBack<T> callback) {
			this.callback = callback;
		}

		@Override
		public void cancel() {
			// The flag is set first, so even if no call exists yet the result is delivered as
			// onStopped, and the download loop stops at its next read.
			cancelled = true;
			Call running = call;
			if (running != null) {
				// Cancelling the OkHttp call makes a blocked execute or body read throw
				// IOException, which run then reports as onStopped because cancelled is already
				// true.
				running.cancel();
			}
		}

		@Override
		public void run() {
			// Posted before execute starts, so onStart reaches the main thread ahead of any
			// onLoading or result.
			post(callback::onStart);
			try {
				final ResponseInfo<T> result = execute();
				post(() -> {
					// Checked on the main thread at delivery time, so a cancel that arrives after
					// execute finished but before this runs still gives onStopped.
					if (cancelled) {
						callback.onStopped();
					} else {
						callback.onSuccess(result);
					}
				});
			} catch (final IOException e) {
				post(() -> {
					if (cancelled) {
						callback.onStopped();
					} else {
						// Code 0 marks a failure that had no HTTP answer; the IOException's
						// message goes both into the exception and into msg.
						callback.onFailure(new HttpException(0, e.getMessage(), e), e.getMessage());
					}
				});
			}
		}

		/**
		 * Runs on the worker thread and must assign call before executing it, so that cancel can
		 * reach the request.
		 */
		abstract ResponseInfo<T> execute() throws IOException;
	}

	public HttpHandler send(HttpRequest.HttpMethod method, String url, RequestParams params,
			RequestCallBack<String> callback) {
		// With GET neither post nor head is called, and OkHttp's builder defaults to GET.
		final Request.Builder request = new Request.Builder().url(url);
		if (method == HttpRequest.HttpMethod.POST) {
			FormBody.Builder form = new FormBody.Builder();
			// params is read only for POST; a null value is sent as an empty field, e.g. name with
			// a null value becomes name=.
			for (NameValuePair pair : params.getBodyParams()) {
				form.add(pair.getName(), pair.getValue() == null ? "" : pair.getValue());
			}
			request.post(form.build());
		} else if (method == HttpRequest.HttpMethod.HEAD) {
			request.head();
		}
		Task<String> task = new Task<String>(callback) {
			@Override
			ResponseInfo<String> execute() throws IOException {
				call = client().newCall(request.build());
				try (Response response = call.execute()) {
					// The body is read into a string inside try-with-resources, so the response is
					// closed even if reading throws.
					return new ResponseInfo<String>(response.code(), response.body().string());
				}
			}
		};
		WORKERS.execute(task);
		return task;
	}

	public HttpHandler download(final String url, final String target, final boolean autoResume,
			final RequestCallBack<File> callback) {
		Task<File> task = new Task<File>(callback) {
			@Override
			ResponseInfo<File> execute() throws IOException {
				File file = new File(target);
				// A resume starts after the bytes already on disk: a 1,000-byte partial file asks
				// for bytes=1000-. Without autoResume, or with no file, start is 0.
				long start = autoResume && file.isFile() ? file.length() : 0;
				Request.Builder request = new Request.Builder().url(url);
				if (start > 0) {
					request.header("Range", "bytes=" + start + "-");
				}
				call = client().newCall(request.build());
				try (Response response = call.execute()) {
					if (!response.isSuccessful()) {
						// Unlike send, download treats any non-2xx status as a failure; it reaches
						// onFailure with code 0 and the status in the message.
						throw new IOException("HTTP status " + response.code());
					}
					// Append only when the server honoured the range with 206; a 200 answer
					// carries the whole file, so the file is rewritten from byte 0.
					boolean append = start > 0 && response.code() == 206;
					long current = append ? start : 0;
					// total is the full file size: a 206 resume from 1,000 bytes with
					// contentLength 9,000 gives 10,000. An unknown length is -1, so total ends
					// below current and the current == total test never matches.
					final long total = current + response.body().contentLength();
					// Creates any missing parent directories before the file is opened; mkdirs
					// just returns false when they already exist.
					file.getParentFile().mkdirs();
					try (InputStream in = response.body().byteStream();
							OutputStream out = new FileOutputStream(file, append)) {
						byte[] buffer = new byte[16 * 1024];
						long reported = current;
						for (int n; (n = in.read(buffer)) != -1; ) {
							// Checked after each read, so a cancel stops writing within one 16 KiB
							// buffer, and the IOException is delivered as onStopped.
							if (cancelled) {
								throw new IOException("cancelled");
							}
							out.write(buffer, 0, n);
							current += n;
							// Posts after each 64 KiB and once at the end. For 150,000 bytes read
							// in full 16,384-byte buffers, posts fire at 65,536, 131,072 and
							// 150,000.
							if (current - reported >= 64 * 1024 || current == total) {
								reported = current;
								// Copied into a final local because the lambda runs later on the
								// main thread while current keeps growing.
								final long loaded = current;
								post(() -> callback.onLoading(total, loaded, false));
							}
						}
					}
					// The status here is 200 or 206, and the result is the File object written on
					// disk, not its bytes.
					return new ResponseInfo<File>(response.code(), file);
				}
			}
		};
		WORKERS.execute(task);
		return task;
	}
}
