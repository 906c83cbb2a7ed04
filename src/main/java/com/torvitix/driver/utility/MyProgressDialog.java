package com.torvitix.driver.utility;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One progress dialog at a time, kept in a static field.
 */
public class MyProgressDialog {
    private static ProgressDialog progressDialog;

    /**
     * Closes any dialog still open, then shows a new one with msg.
     */
    public static void showProgressDialog(Context context, String msg) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
}
