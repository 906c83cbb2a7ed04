/*
 * Hosts the logged-in screens and owns the driver's location updates. onCreate builds the drawer
 * and the Google API client, then shows HomeFragment; drawer taps swap fragments or start logout.
 * The client connects in onStart, and onConnected requests fused location updates every 3 s when a
 * location permission is granted; each fix goes to the session, to the home screen's static
 * listener and, on the first fix, to the LocationNotifierFirstTime callback. onStop removes the
 * updates and disconnects, so locations flow only while the activity is started. Logout calls the
 * server, then clears local state whatever the outcome.
 */
package com.torvitix.driver.home;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.torvitix.driver.R;
import com.torvitix.driver.SplashActivity;
import com.torvitix.driver.adapters.MainActDrawerAdapter;
import com.torvitix.driver.utility.ApplicationController;
import com.torvitix.driver.utility.MyProgressDialog;
import com.torvitix.driver.utility.MyPubnub;
import com.torvitix.driver.utility.OkHttp3Connection;
import com.torvitix.driver.utility.ServiceUrls;
import com.torvitix.driver.utility.SessionManager;
import com.torvitix.driver.utility.Utility;
import com.torvitix.driver.utility.VariableConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in screen: a drawer menu (Home, Bookings, About, Log out) over a fragment container,
 * and the driver's location, which it keeps in the session and hands to the home screen.
 */
public class MainActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "MainActivity";

    /**
     * Static and filled through the static setter, so a caller needs no MainActivity instance;
     * null means no home listener.
     */
    private static HomeFragment.HomeFragmentLocationUpdates homeFragmentLocationUpdates;
    /**
     * Set by setLNFT and told only while VariableConstants.IS_LOCATION_FIND is false; the first
     * fix sets that flag.
     */
    private LocationNotifierFirstTime locationNotifierFirstTime;

    private SessionManager sessionMgr;
    private Typeface openSansRegular;

    private DrawerLayout dlMainAct;
    private ListView lvDrawerMainAct;
    private ImageView ivMenuMainAct;
    private TextView tvTitleMainAct;
    private String[] drawerTitles;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private LocationListener locationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sessionMgr = new SessionManager(this);
        openSansRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");

        // initializeViews fills drawerTitles, which showFragment below reads, so it has to run
        // first.
        initializeViews();
        buildGoogleApiClient();

        showFragment(new HomeFragment(), drawerTitles[0]);
    }

    private void initializeViews() {
        dlMainAct = (DrawerLayout) findViewById(R.id.dlMainAct);

        tvTitleMainAct = (TextView) findViewById(R.id.tvTitleMainAct);
        tvTitleMainAct.setTypeface(openSansRegular);

        ivMenuMainAct = (ImageView) findViewById(R.id.ivMenuMainAct);
        ivMenuMainAct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlMainAct.openDrawer(GravityCompat.START);
            }
        });

        drawerTitles = new String[]{
                getString(R.string.menu_home),
                getString(R.string.menu_bookings),
                getString(R.string.menu_about),
                getString(R.string.menu_logout)};
        // Icons are matched to titles by index, so both arrays must keep the same order and
        // length.
        int[] drawerIcons = new int[]{
                R.drawable.ic_menu_home,
                R.drawable.ic_menu_bookings,
                R.drawable.ic_menu_about,
                R.drawable.ic_menu_logout};

        lvDrawerMainAct = (ListView) findViewById(R.id.lvDrawerMainAct);
        lvDrawerMainAct.setAdapter(new MainActDrawerAdapter(this, drawerTitles, drawerIcons));
        lvDrawerMainAct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                dlMainAct.closeDrawer(GravityCompat.START);
                // Positions follow drawerTitles: 0 Home, 1 Bookings, 2 About, 3 Log out.
                switch (position) {
                    case 0:
                        showFragment(new HomeFragment(), drawerTitles[0]);
                        break;
                    case 1:
                        showFragment(new MyBookingsFragment(), drawerTitles[1]);
                        break;
                    case 2:
                        showFragment(new AboutFragment(), drawerTitles[2]);
                        break;
                    case 3:
                        logout();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void showFragment(Fragment fragment, String title) {
        tvTitleMainAct.setText(title);
        // replace without addToBackStack keeps one fragment at a time, so the back key leaves the
        // activity instead of returning to the previous fragment; commit applies the swap
        // asynchronously.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.flContainerMainAct, fragment)
                .commit();
    }

    public static void setHomeFragmentLocationUpdates(HomeFragment.HomeFragmentLocationUpdates locationUpdates) {
        homeFragmentLocationUpdates = locationUpdates;
    }

    public void setLNFT(LocationNotifierFirstTime lnft) {
        locationNotifierFirstTime = lnft;
    }

    /*
     * Build Google API Client
     */
    protected synchronized void buildGoogleApiClient() {
        // Built in onCreate so it exists before onStart connects it.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Updates are requested at high accuracy every 3000 ms.
        mLocationRequest.setInterval(3000);        // 3 seconds, in milliseconds
        try {
            // Either fine or coarse permission is enough; with neither, no updates are requested
            // and the home screen gets no locations from this activity.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // Coordinates are stored as strings, so 12.9716 is saved as "12.9716"; the
                        // bearing goes into a static field instead of the session.
                        sessionMgr.setDriverCurrentLat(String.valueOf(location.getLatitude()));
                        sessionMgr.setDriverCurrentLng(String.valueOf(location.getLongitude()));
                        VariableConstants.driverCurrentBearing = location.getBearing();
                        if (homeFragmentLocationUpdates != null) {
                            homeFragmentLocationUpdates.locationUpdates(location);
                        }
                        // The flag is set before the callback, so only the first fix after it was
                        // false reaches onLocationFindFirstTime; if no notifier is set at that
                        // moment, the event is not repeated.
                        if (!VariableConstants.IS_LOCATION_FIND) {
                            VariableConstants.IS_LOCATION_FIND = true;
                            if (locationNotifierFirstTime != null) {
                                locationNotifierFirstTime.onLocationFindFirstTime(true);
                            }
                        }
                    }
                };
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, locationListener);
            } else {
                Utility.printLog(TAG, "onConnected: location permission not granted");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.i(TAG, "onConnected Exception: " + ex);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    protected void onStop() {
        // Nulling the listener lets onConnected create a fresh one after the next onStart and
        // keeps a second onStop from removing it again.
        if (locationListener != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListener);
            locationListener = null;
        }
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    private void logout() {
        // The dialog is closed in both callbacks before closeSession runs.
        MyProgressDialog.showProgressDialog(this, getString(R.string.pleaseWait));
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sessionToken", sessionMgr.getSessionToken());
            jsonObject.put("DeviceId", sessionMgr.getDeviceId());
            Log.d(TAG, "logout: " + jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttp3Connection.doOkHttp3Connection(ServiceUrls.LOG_OUT_URL,
                OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Log.d(TAG, "onSuccess: logout " + result);
                        MyProgressDialog.dismissProgressDialog();
                        closeSession();
                    }

                    @Override
                    public void onError(String error) {
                        MyProgressDialog.dismissProgressDialog();
                        Utility.printLog(TAG, "onError logout " + error);
                        closeSession();
                    }
                });
    }

    // The driver is logged out on this device whatever the server answered.
    private void closeSession() {
        // PubNub and the background service are stopped before the session is cleared;
        // ApplicationController supplies the service intent to stop.
        MyPubnub.getInstance(this).stopPubnub();
        stopService(ApplicationController.getMyServiceInstance());
        sessionMgr.clearSession();
        Intent intent = new Intent(this, SplashActivity.class);
        // NEW_TASK with CLEAR_TASK drops every activity in the task, so back from the splash
        // screen cannot return to logged-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back key first; only with the drawer closed does back leave the
        // activity.
        if (dlMainAct.isDrawerOpen(GravityCompat.START)) {
            dlMainAct.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
