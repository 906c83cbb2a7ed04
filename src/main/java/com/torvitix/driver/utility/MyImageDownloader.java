/*
 * Sends a GET for an image URL on a static OkHttp client and writes the response bytes to a file,
 * all on OkHttp's threads after the call is queued. getInstance lazily makes one instance, but the
 * client is a static field, so every download shares its connection pool. Success, a non-2xx code
 * and an IO error are each only logged, and nothing is reported back to the caller.
 */
package com.torvitix.driver.utility;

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
    /**
     * One static client for all downloads, so queued calls share its connection pool and
     * dispatcher threads.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static MyImageDownloader myImageDownloader;

    /** The type of downloadImage's last parameter; its one caller passes null and gets no result. */
    public interface ImageDownloadCallback {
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
     * GETs url and writes it to dirPath/fileName; a failure is only logged.
     */
    public void downloadImage(String dirPath, String fileName, String url, ImageDownloadCallback callback) {
        // The target file is fixed before the call is queued; FileOutputStream without append
        // replaces any file already at that path.
        final File file = new File(dirPath, fileName);
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "downloadImage onFailure: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Try-with-resources closes the body on every path, including the early return for
                // a non-2xx code, which gives the connection back to the pool.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        Log.d(TAG, "downloadImage HTTP " + response.code());
                        return;
                    }
                    // The whole image is read into memory before the file is opened, so a failure
                    // while reading leaves the target file untouched.
                    byte[] bytes = body.bytes();
                    try (FileOutputStream outputStream = new FileOutputStream(file)) {
                        outputStream.write(bytes);
                    }
                    Log.d(TAG, "downloadImage saved: " + file.getPath());
                } catch (IOException e) {
                    Log.d(TAG, "downloadImage write failed: " + e);
                }
            }
        });
    }
}
