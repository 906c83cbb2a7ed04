/*
 * Posts a caller-built RequestBody to a URL with a static OkHttp 2 client and returns the answer
 * as a string through JsonRequestCallback. The body is read completely on OkHttp's thread before
 * the status is checked. Only the finished string or error text crosses to the main thread, where
 * each result is posted through the main looper.
 */
package com.torvitix.driver.utility;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * POST of a prepared body (e.g. a form from FormEncodingBuilder) with OkHttp 2. The callback
 * runs on the main thread; a non-2xx answer or an IO failure goes to onError.
 */
public class OkHttpRequest {
    /**
     * One client shared by every call, so requests share its connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public interface JsonRequestCallback {
        void onSuccess(String result);

        void onError(String error);
    }

    public static void doJsonRequest(String url, RequestBody body, final JsonRequestCallback callback) {
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // OkHttp 2 reports the failed Request instead of a Call; String.valueOf keeps a
                // null message as the text "null".
                postError(callback, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // Reading on the network thread keeps blocking IO off the main thread; an
                    // IOException here goes to onError like a network failure.
                    final String result = response.body().string();
                    if (response.isSuccessful()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(result);
                            }
                        });
                    } else {
                        // Non-2xx answers report code and reason, e.g. "HTTP 500 Internal Server
                        // Error"; the body text is not passed on.
                        postError(callback, "HTTP " + response.code() + " " + response.message());
                    }
                } catch (IOException e) {
                    postError(callback, String.valueOf(e.getMessage()));
                }
            }
        });
    }

    /**
     * Posting through the main looper makes onError run on the same thread as onSuccess.
     */
    private static void postError(final JsonRequestCallback callback, final String error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }
}
