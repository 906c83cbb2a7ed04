/*
 * doOkHttp3Connection only logs the request and wraps the URL in a builder; send does the work and
 * is package-visible, so a subclass can pass a builder that already carries headers. send picks
 * the HTTP method, queues the call, reads the answer as text and sorts it by status. Both outcomes
 * reach the caller through a main-looper Handler, so callbacks may touch views directly.
 */
package com.torvitix.driver.utility;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * JSON requests to the backend with OkHttp 3. The call runs on OkHttp's threads and the callback
 * is posted to the main thread; a non-2xx answer or an IO failure goes to onError.
 */
public class OkHttp3Connection {
    private static final String TAG = "OkHttp3Connection";
    /**
     * Content type of every body this class builds; the charset tells the server the JSON text is
     * UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    public enum Request_type {
        GET, POST
    }

    public interface OkHttp3RequestCallback {
        void onSuccess(String result);

        void onError(String error);
    }

    /**
     * Sends body as JSON (GET sends no body) to url.
     */
    public static void doOkHttp3Connection(String url, Request_type requestType, JSONObject body,
                                           final OkHttp3RequestCallback callback) {
        Log.d(TAG, requestType + " " + url);
        send(new Request.Builder().url(url), requestType, body, callback);
    }

    /**
     * Sends the request that builder holds, with body as its JSON.
     */
    static void send(Request.Builder builder, Request_type requestType, JSONObject body,
                     final OkHttp3RequestCallback callback) {
        // The body is turned into text for both methods, so body must be non-null even for a GET,
        // where it is then dropped.
        RequestBody requestBody = RequestBody.create(JSON, body.toString());
        switch (requestType) {
            case GET:
                // builder.get() sets the method with no body, so the JSON built above is not sent.
                builder.get();
                break;
            case POST:
                builder.post(requestBody);
                break;
        }
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // String.valueOf turns a null exception message into the text "null" rather than
                // passing null to onError.
                postError(callback, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody responseBody = response.body()) {
                    // The text is read before the status is checked, so error answers are consumed
                    // too, and the final local can be captured by the runnable.
                    final String result = responseBody.string();
                    if (response.isSuccessful()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(result);
                            }
                        });
                    } else {
                        // The error text joins code and reason phrase, e.g. "HTTP 404 Not Found";
                        // the body text read above is not passed on.
                        postError(callback, "HTTP " + response.code() + " " + response.message());
                    }
                } catch (IOException e) {
                    postError(callback, String.valueOf(e.getMessage()));
                }
            }
        });
    }

    /**
     * Used by every error path, so onError runs on the main thread just as onSuccess does.
     */
    private static void postError(final OkHttp3RequestCallback callback, final String error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }
}
