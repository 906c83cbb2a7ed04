package com.torvitix.driver.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Folders for the pictures the app stores (profile picture, signatures).
 */
public class MyImageHandler {
    private static MyImageHandler myImageHandler;

    private MyImageHandler() {
    }

    public static MyImageHandler getInstance() {
        if (myImageHandler == null) {
            myImageHandler = new MyImageHandler();
        }
        return myImageHandler;
    }

    /**
     * The album folder under the pictures directory, created when missing: the app's own
     * external pictures directory when isPrivate, else the shared one.
     */
    public File getAlbumStorageDir(Context context, String albumName, boolean isPrivate) {
        File picturesDir;
        if (isPrivate) {
            picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } else {
            picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
        File albumDir = new File(picturesDir, albumName);
        albumDir.mkdirs();
        return albumDir;
    }
}
