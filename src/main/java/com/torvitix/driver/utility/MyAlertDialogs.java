/*
 * Static helpers that build message dialogs for an activity. They cover a non-cancelable notice
 * that can finish the activity on OK, a simple dismissible message, and a location prompt that
 * opens the system location settings.
 */
package com.torvitix.driver.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.torvitix.driver.R;

/**
 * Plain message dialogs with an OK button.
 */
public class MyAlertDialogs {
    private static MyAlertDialogs myAlertDialogs;

    private MyAlertDialogs() {
    }

    public static MyAlertDialogs getInstance() {
        if (myAlertDialogs == null) {
            myAlertDialogs = new MyAlertDialogs();
        }
        return myAlertDialogs;
    }

    /**
     * Shows title and msg; OK closes the dialog and, when finishOnOk, the activity too.
     */
    public static void adNotificationAlert(final Activity activity, String title, String msg, final boolean finishOnOk) {
        // setCancelable(false) stops back or an outside tap from closing it, so OK is the only way
        // to dismiss it and the finishOnOk check is never skipped.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finishOnOk) {
                            activity.finish();
                        }
                    }
                })
                .show();
    }

    public static void adSimpleMsg(Activity activity, String msg) {
        // Delegates with a null title, so the dialog shows only the message.
        adSimpleMsg(activity, null, msg);
    }

    public static void adSimpleMsg(Activity activity, String title, String msg) {
        // This dialog stays cancelable, and a null OK listener lets the button simply dismiss it.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Shows title and msg; OK finishes the activity.
     */
    public static void adFinishCrntActivity(Activity activity, String title, String msg) {
        adNotificationAlert(activity, title, msg, true);
    }

    /**
     * Builds (does not show) the dialog asking to turn location on; OK opens the location
     * settings.
     */
    public static AlertDialog adEnableGPS(final Activity activity) {
        // Returned unshown so the caller can show it and keep the same instance to check or
        // dismiss later.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.oops)
                .setMessage(R.string.locationUpdateErrorMsg)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The settings screen is started from the activity, which stays open
                        // behind it.
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .create();
    }
}
