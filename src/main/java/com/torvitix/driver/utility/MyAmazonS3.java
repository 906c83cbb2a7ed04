/*
 * Sends a file as the body of an HTTP PUT and reports the stored URL or an error back on the main
 * thread. getInstance hands out one shared object. uploadFile builds the target from a
 * system-property endpoint, the bucket and the key, then enqueues the request on a shared OkHttp
 * client.
 */
package com.torvitix.driver.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads files to the object store with a plain HTTP PUT of the file bytes to
 * endpoint + bucket + "/" + key. The endpoint comes from the "driver.s3.endpoint" system
 * property. Callbacks run on the main thread.
 */
public class MyAmazonS3 {
    /**
     * Every upload is labeled image/jpeg, whatever the file holds.
     */
    private static final MediaType JPEG = MediaType.parse("image/jpeg");
    /**
     * One client shared by all uploads, so OkHttp can reuse its connections and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static MyAmazonS3 myAmazonS3;

    public interface AmazonS3UploadCallBack {
        void success(String url);

        void error(String msg);
    }

    private MyAmazonS3() {
    }

    /**
     * The identity pool id is not needed by the plain PUT upload.
     */
    public static MyAmazonS3 getInstance(Context context, String identityPoolId) {
        if (myAmazonS3 == null) {
            myAmazonS3 = new MyAmazonS3();
        }
        return myAmazonS3;
    }

    public void uploadFile(String bucket, String key, File file, final AmazonS3UploadCallBack callBack) {
        // No slash is added between endpoint and bucket, so the endpoint needs its own trailing
        // slash. For example, endpoint "E/", bucket "b" and key "k.jpg" give "E/b/k.jpg".
        final String url = System.getProperty("driver.s3.endpoint", "https://s3.amazonaws.com/") + bucket + "/" + key;
        Request request = new Request.Builder()
                .url(url)
                .put(RequestBody.create(JPEG, file))
                .build();
        // OkHttp runs its callbacks on a background thread, so results are posted through this
        // handler to let callers touch views.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // String.valueOf turns a null exception message into the text "null"
                        // instead of passing null on.
                        callBack.error(String.valueOf(e.getMessage()));
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                // Only the status code and message are used, so the body is closed at once to free
                // the connection.
                response.close();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccessful()) {
                            callBack.success(url);
                        } else {
                            callBack.error("HTTP " + response.code() + " " + response.message());
                        }
                    }
                });
            }
        });
    }
}
