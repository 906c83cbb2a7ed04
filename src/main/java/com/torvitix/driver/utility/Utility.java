package com.torvitix.driver.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.torvitix.driver.R;
import com.torvitix.driver.SplashActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Static helpers shared by the screens and services.
 */
public class Utility {
    private static final String TAG = "Utility";
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static void printLog(String msg) {
        Log.d(TAG, msg);
    }

    public static void printLog(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Current time in GMT as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getCurrentGmtTime() {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    /**
     * A random id made on first use and kept in its own preferences file, so it stays the same
     * for the install and survives log out.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences pref = context.getSharedPreferences("DriverDevice", Context.MODE_PRIVATE);
        String deviceId = pref.getString("deviceId", "");
        if ("".equals(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            pref.edit().putString("deviceId", deviceId).commit();
        }
        return deviceId;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Last known location (GPS first, then network) as {latitude, longitude}; zeros when none is
     * known or location access is not granted.
     */
    public static double[] getLocation(Context context) {
        double[] latLng = new double[2];
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return latLng;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            latLng[0] = location.getLatitude();
            latLng[1] = location.getLongitude();
        }
        return latLng;
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showToastForError(Context context) {
        Toast.makeText(context, context.getString(R.string.somethingWentWrong), Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles errFlag 1 answers. errNum 6 or 7 means the session token is invalid or expired:
     * with logoutOnSessionError PubNub and the location service are stopped (while the session
     * still names the channels), the session is cleared and the login screen opened as a new
     * task. Every other case shows errMsg.
     */
    public static void apiErrorResponseHandler(Activity activity, int errNum, String errMsg, boolean logoutOnSessionError) {
        if ((errNum == 6 || errNum == 7) && logoutOnSessionError) {
            MyPubnub.getInstance(activity).stopPubnub();
            activity.stopService(ApplicationController.getMyServiceInstance());
            new SessionManager(activity).clearSession();
            Intent intent = new Intent(activity, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        } else {
            MyAlertDialogs.adNotificationAlert(activity, activity.getString(R.string.oops), errMsg, false);
        }
    }

    /**
     * Forgets the current booking once it is finished or cancelled.
     */
    public static void clearLastBookingDtls(SessionManager sessionMgr) {
        sessionMgr.setIsOrderStarted(false);
        sessionMgr.setIsJobAccepted(false);
        sessionMgr.setIsSignatureTaken(false);
        sessionMgr.setIsArvdAtShop(false);
        sessionMgr.setOrderIdChannel("");
        sessionMgr.setLastBookingIDChannel("");
        sessionMgr.setDriverStatusOnBooking("");
        sessionMgr.setJobAcceptedTime("");
        sessionMgr.setElapsedTimeShopToDeliver(0);
        sessionMgr.setTimeAtActPausedArvdAtShop("-1");
    }

    /**
     * True when the top task's activity belongs to another app, or when there is no task.
     */
    public static boolean isApplicationSentToBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks.isEmpty()) {
            return true;
        }
        ComponentName topActivity = tasks.get(0).topActivity;
        return topActivity == null || !topActivity.getPackageName().equals(context.getPackageName());
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The price with two decimals, e.g. "5" gives "5.00"; empty or unparsable text gives "0.00".
     */
    public static String getFormattedPrice(String price) {
        try {
            return String.format(Locale.US, "%.2f", Double.parseDouble(price.trim()));
        } catch (Exception e) {
            return "0.00";
        }
    }

    /**
     * Seconds as "HH:MM:SS", e.g. 5400 gives "01:30:00".
     */
    public static String getDurationString(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
    }

    /**
     * Duration from start to end, both "yyyy-MM-dd HH:mm:ss", as getDurationString text; "" when
     * a date cannot be parsed.
     */
    public static String calculateTimeDifference(String start, String end) {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
        try {
            long diffInMillis = format.parse(end).getTime() - format.parse(start).getTime();
            return getDurationString((int) (diffInMillis / 1000));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * "2026-12-17 14:05:00" gives "02:05 PM"; unparsable input is returned as it is.
     */
    public static String convertDateTo12HourFormat(String date) {
        return convertDate(date, "hh:mm a");
    }

    /**
     * "2026-12-17 14:05:00" gives "17 Dec 2026, 02:05 PM"; unparsable input is returned as it is.
     */
    public static String convertDateTo12HourMonthName(String date) {
        return convertDate(date, "dd MMM yyyy, hh:mm a");
    }

    private static String convertDate(String date, String outputFormat) {
        try {
            Date parsed = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(date);
            return new SimpleDateFormat(outputFormat, Locale.US).format(parsed);
        } catch (Exception e) {
            return date;
        }
    }
}
