/*
 * Runs as a started Android service that tracks the driver's position and reports it to the
 * backend every five seconds. onCreate builds a Google API client, and onStart connects it and
 * starts a Timer once per instance. Once connected, fused location updates write the latest
 * coordinates into the fields and the SessionManager. While the session's distance flag is on,
 * each plausible hop is also added to totalDistance. The timer thread posts the position over HTTP
 * through publishLocation and sends it through MyPubnub; a failed post raises a notification or
 * broadcast and stops the service, and onDestroy then disconnects the client and cancels the
 * timer.
 */
package com.torvitix.driver.utility;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.torvitix.driver.R;
import com.torvitix.driver.home.MainActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MyService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Unit keys for distance(): only the kilometre, nautical-mile and meter keys convert the
     * result, so MILES or any other string returns miles.
     */
    private static final String MILES = "miles";
    private static final String NAUTICAL_MILES = "nauticalMiles";
    private static final String KILOMETER = "Kilometers";
    private static final String METER = "meters";
    private MyPubnub myPubnub;
    private SessionManager sessionMgr;
    private boolean isMyServiceStarted;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private double currentLat;
    private double currentLng;
    /**
     * Zero means no previous fix yet; while distance calculation is on, the location callback
     * seeds both from the first fix it sees.
     */
    private double previousLat = 0;
    private double previousLng = 0;
    /**
     * Running trip distance in meters, summed from filtered hops and cleared on any fix while the
     * session reports no signature taken.
     */
    private double totalDistance = 0;

    /**
     * Created once by startPublishingWithTimer and cancelled in onDestroy; its task runs on the
     * Timer's own thread, not the main thread.
     */
    Timer myTimer_publish;
    TimerTask myTimerTask_publish;

    public MyService() {
        Log.i("MyPubnubTest MyService", "constructor ");
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        // Only builds the client; the connection is opened in onStart, and sessionMgr must exist
        // before any location callback or timer tick uses it.
        Log.i("MyPubnubTest MyService", "oncreate called ");
        sessionMgr = new SessionManager(this);
        myPubnub = MyPubnub.getInstance(this);
        buildGoogleApiClient();

    }

    /*
     * Build Google API Client
    */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The flag makes repeated start requests to a running instance connect the client and
        // start the timer only once; onDestroy clears it.
        if (!isMyServiceStarted) {
            isMyServiceStarted = true;
            mGoogleApiClient.connect();
            startPublishingWithTimer();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Runs after connect() succeeds; updates are requested only if fine or coarse location
        // permission is granted, otherwise nothing is registered.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(3000);        // 3 seconds, in milliseconds
        mLocationRequest.setSmallestDisplacement(20);  // 20 meters
        try {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location currentLoc) {
                        currentLat = currentLoc.getLatitude();
                        currentLng = currentLoc.getLongitude();
                        // Stored as strings because publishLocation reads the coordinates from the
                        // session, not from these fields.
                        sessionMgr.setDriverCurrentLat(currentLat + "");
                        sessionMgr.setDriverCurrentLng(currentLng + "");
                        if (sessionMgr.getIsDistanceCalculatorStarted()) {
                            // A latitude or longitude of exactly 0 counts as unset, so the first
                            // fix only seeds the baseline and adds no distance.
                            if (previousLat == 0 || previousLng == 0) {
                                previousLat = currentLat;
                                previousLng = currentLng;
                            }
                            if (currentLat != previousLat || currentLng != previousLng) {
                                double distance = distance(previousLat, previousLng, currentLat, currentLng, METER);
                                // The baseline moves even when the hop is rejected below, so a
                                // jump outside the range is dropped rather than carried into the
                                // next hop.
                                previousLat = currentLat;
                                previousLng = currentLng;
                                try {
                                    // Rounds to four decimal places; Locale.US keeps '.' as the
                                    // separator so parseDouble can read the text back on devices
                                    // whose locale uses a comma.
                                    DecimalFormat dformat = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US));
                                    distance = Double.parseDouble(dformat.format(distance));
                                    Log.i("MyService", "onConnected Distance  = " + distance);
                                    // Hops of 10 m or less, or 300 m or more, are treated as noise
                                    // or jumps: for example 15 m is added, while 350 m is ignored.
                                    if (distance > 10.0 && distance < 300.0) {
                                        Log.i("MyService", "onConnected Total distance" + distance);
                                        totalDistance = totalDistance + distance;
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        // Checked on every fix regardless of the distance flag, so the total only
                        // survives while a signature is recorded in the session.
                        if (!sessionMgr.getIsSignatureTaken()) {
                            totalDistance = 0;
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.i("MyService", "onConnected Exception: " + ex);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Haversine great-circle distance on a sphere of radius 3958.75 miles, then converted by unit
     * key. Example: (0,0) to (0.001,0) gives dLat 1.745e-5 rad and c about the same, so 3958.75 ×
     * c ≈ 0.0691 miles, and with METER × 1609.344 ≈ 111.2 m.
     */
    public static double distance(double lat1, double lng1, double lat2, double lng2, String unit) {
        double earthRadius = 3958.75; // in miles
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        double a = Math.pow(sindLat, 2) + Math.pow(sindLng, 2)
                * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        // atan2 of sqrt(a) and sqrt(1-a) gives the central angle in radians.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double dist = earthRadius * c;
        if (KILOMETER.equals(unit)) {
            dist = dist * 1.609344;
        } else if (NAUTICAL_MILES.equals(unit)) {
            dist = dist * 0.8684;
        } else if (METER.equals(unit)) {
            dist = dist * 1609.344;
        }
        return dist;
    }

    private void startPublishingWithTimer() {
        // The null check keeps one Timer per instance even if this is reached again.
        if (myTimer_publish == null) {
            myTimer_publish = new Timer();
            myTimerTask_publish = new TimerTask() {
                @Override
                public void run() {
                    // Ticks with no network are skipped; before the first fix currentLat and
                    // currentLng are still 0.0 and are published as such.
                    if (Utility.isNetworkAvailable(MyService.this)) {
                        publishLocation();
                        myPubnub.publishLocation(currentLat, currentLng);
                    }
                }
            };
            // schedule the timer, every 5 seconds
            myTimer_publish.schedule(myTimerTask_publish, 0, 1000 * 5);
        }
    }

    @Override
    public boolean stopService(Intent name) {
        Log.i("MyPubnubTest MyService", "stopService()");
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {

        Log.i("MyPubnubTest MyService", "onDestroy() ==> myPubnub.unsubscribePubnub() called");
        // Stops location updates to this instance and ends the publishing timer, which also covers
        // the stopSelf path from a failed post.
        mGoogleApiClient.disconnect();
        myTimerTask_publish.cancel();
        myTimer_publish.cancel();
        isMyServiceStarted = false;
    }

    public void publishLocation() {
        // Builds the payload entirely from SessionManager values, with coordinates taken from the
        // strings stored by the location callback; flag is always 0.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("a", sessionMgr.getDriverStatusOnBooking());
            jsonObject.put("bid", sessionMgr.getLastBookingIDChannel());
            jsonObject.put("chn", sessionMgr.getDriverChannel());
            jsonObject.put("driverid", sessionMgr.getDriverId());
            jsonObject.put("e_id", sessionMgr.getDriverEmailId());
            jsonObject.put("fname", sessionMgr.getDriverFirstName());
            jsonObject.put("lg", sessionMgr.getDriverCurrentLng());
            jsonObject.put("lt", sessionMgr.getDriverCurrentLat());
            jsonObject.put("phone", sessionMgr.getDriverPhoneNo());
            jsonObject.put("profilePic", sessionMgr.getDriverProfilePicUrl());
            jsonObject.put("flag", 0);

            // The request is authorised with the session token; on success the callback only logs.
            OkHttp3UpdateLocation.doOkHttp3Connection(ServiceUrls.LATLNG_UPDATE, sessionMgr.getSessionToken(), OkHttp3UpdateLocation.Request_type.POST,
                    jsonObject,
                    new OkHttp3UpdateLocation.OkHttp3RequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Log.d("publishLocation", "onSucess: continuous " + result);
                        }

                        @Override
                        public void onError(String error) {
                            Log.d("publishLocation", "onError: continuous " + error);
                            // Outside the home screen the driver gets a notification; on the home
                            // screen a broadcast with action 4 goes out only while on a job. Any
                            // error stops the service.
                            if (!sessionMgr.getIsHomeFragIsOpend()) {
                                sendNotification();
                            } else if (sessionMgr.getIsDriverOnJob()) {
                                final Intent intent = new Intent("com.jaiecom.driver.nonetwork");
                                intent.putExtra("action", 4);
                                sendBroadcast(intent);
                            }
                            stopSelf();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("publishLocation", "exception: ");
        }
    }

    private void sendNotification() {
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = this.getString(R.string.app_name);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        CharSequence ticker = this.getString(R.string.locationUpdateErrorMsg);
        CharSequence contentText = this.getString(R.string.locationUpdateErrorMsg) + " " + this.getString(R.string.youAreOffinenow);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Clear-top plus single-top brings an existing MainActivity forward instead of stacking a
        // new one, and the PendingIntent fires only once.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent notificationPendingintent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        // The vibration pattern is wait 1 s, vibrate 1 s, wait 1 s, vibrate 1 s.
        Notification mNotification = new NotificationCompat.Builder(this)
                .setContentIntent(notificationPendingintent)
                .setAutoCancel(true)
                .setSmallIcon(icon)
                .setTicker(ticker)
                .setWhen(when)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setVibrate(new long[]{1000, 1000, 1000, 1000})
                .setSound(sound)
                .setContentTitle(title)
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();
        // Fixed id 0, so each new failure replaces the previous notification rather than adding
        // another.
        notificationManager.notify(0, mNotification);
    }
}
