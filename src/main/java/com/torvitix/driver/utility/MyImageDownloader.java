package com.torvitix.driver.utility;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads an image into a file on OkHttp's background threads.
 */
public class MyImageDownloader {
    private static final String TAG = "MyImageDownloader";
    private static final OkHttpClient client = new OkHttpClient();
    private static MyImageDownloader myImageDownloader;

    public interface ImageDownloadCallback {
        void onSuccess(String filePath);

        void onError(String error);
    }

    private MyImageDownloader() {
    }

    public static MyImageDownloader getInstance() {
        if (myImageDownloader == null) {
            myImageDownloader = new MyImageDownloader();
        }
        return myImageDownloader;
    }

    /**
     * GETs url and writes it to dirPath/fileName. The callback, when not null, runs on the main
     * thread.
     */
    public void downloadImage(String dirPath, String fileName, String url, final ImageDownloadCallback callback) {
        final File file = new File(dirPath, fileName);
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "downloadImage onFailure: " + e);
                postResult(callback, null, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        postResult(callback, null, "HTTP " + response.code() + " " + response.message());
                        return;
                    }
                    byte[] bytes = body.bytes();
                    try (FileOutputStream outputStream = new FileOutputStream(file)) {
                        outputStream.write(bytes);
                    }
                    Log.d(TAG, "downloadImage saved: " + file.getPath());
                    postResult(callback, file.getPath(), null);
                } catch (IOException e) {
                    Log.d(TAG, "downloadImage write failed: " + e);
                    postResult(callback, null, String.valueOf(e.getMessage()));
                }
            }
        });
    }

    private static void postResult(final ImageDownloadCallback callback, final String filePath, final String error) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.onSuccess(filePath);
                } else {
                    callback.onError(error);
                }
            }
        });
    }
}
