/*
 * Runs the driver's home screen, combining a map, a collapsible list of current jobs and an
 * on/off-the-job switch. On resume it fetches the driver's appointments from the server, fills the
 * shared order list and plots each job as a marker titled with its list index, so a marker tap can
 * open the matching job-stage activity. New bookings can arrive from the Pubnub and FCM notifiers
 * or from session state read in onAttach; each is checked against the server's time service before
 * the new-job alert activity opens. The switch, a broadcast receiver and the appointment response
 * all funnel into setOnOffJobSelection, which keeps the switch, its label, the session flag, the
 * background service and the Pubnub subscription in step.
 */
package com.torvitix.driver.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.torvitix.driver.R;
import com.torvitix.driver.adapters.CurrentJobsRVA;
import com.torvitix.driver.fcm.MyFcmListenerService;
import com.torvitix.driver.pojo.AppointmentDetails;
import com.torvitix.driver.pojo.NewBookingData;
import com.torvitix.driver.pojo.Orderdata;
import com.torvitix.driver.utility.ApplicationController;
import com.torvitix.driver.utility.MyAlertDialogs;
import com.torvitix.driver.utility.MyProgressDialog;
import com.torvitix.driver.utility.MyPubnub;
import com.torvitix.driver.utility.OkHttp3Connection;
import com.torvitix.driver.utility.ServiceUrls;
import com.torvitix.driver.utility.SessionManager;
import com.torvitix.driver.utility.Utility;
import com.torvitix.driver.utility.VariableConstants;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Fragment shown inside MainActivity, which the fragment casts getActivity() to in onCreate; it
 * also acts as the map, click and switch listener for its own views.
 */
public class HomeFragment extends Fragment implements GoogleMap.OnMapClickListener, View.OnClickListener, OnMapReadyCallback, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "HomeFragment";
    private GoogleMap googleMap;
    private Typeface oswaldLight;
    private SessionManager sessionMgr;
    private MainActivity mainActivity;
    private CurrentJobsRVA currentJobsRVA;
    private MyAlertDialogs myAlertDialogs;
    private MyPubnub myPubnub;
    ImageView ivMyLocation;
    /**
     * Backing list shared by the RecyclerView adapter and the marker code; it is cleared and
     * refilled in place rather than replaced, so the adapter keeps the same reference and
     * notifyDataSetChanged is enough.
     */
    private ArrayList<Orderdata> orderdataArrayList;
    private RecyclerView rvCurrentJobs;
    private TextView tvNoNewJob;
    private String deviceId = "";
    AppBarLayout app_bar_layout;
    CoordinatorLayout.LayoutParams app_bar_layoutLayoutParams;

    View view;

    TextView tvOnOff;
    SwitchCompat switchOnOff;
    private String sessionTokenHomeFrag = "";
    private String orderChannel = "";
    private MyFcmListenerService myFcmListenerService;
    private BroadcastReceiver receiver;
    private IntentFilter filter;
    ImageView ivArrowDown, ivArrowUp;
    RelativeLayout llRecycler;
    NotificationManager notificationManager;
    NewBookingData newBookingData;
    Orderdata orderdata = null;
    Activity mActivity;
    Handler bookingCheckHandler;
    AlertDialog alertDialog;
    /**
     * Counts checkBookingTime attempts since the last onResume, which resets it to 0; retries stop
     * once it reaches 3.
     */
    int calledTime = 0;
    /**
     * Set in onAttach and again in onCreateView, and used by initBookingDetails to add lock-screen
     * flags on pre-Lollipop devices.
     */
    Window window;

    /**
     * Builds session helpers and registers the three static callbacks (Pubnub orders, FCM orders,
     * location updates) that onDestroy later clears, plus the broadcast receiver that onResume and
     * onPause register and unregister.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        mActivity = getActivity();
        sessionMgr = new SessionManager(getActivity());
        myPubnub = MyPubnub.getInstance(getActivity());
        sessionTokenHomeFrag = sessionMgr.getSessionToken();
        deviceId = sessionMgr.getDeviceId();
        myAlertDialogs = MyAlertDialogs.getInstance();
        alertDialog = MyAlertDialogs.adEnableGPS(getActivity());
        orderdataArrayList = new ArrayList<>();
        notificationManager = (NotificationManager) getActivity()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = getActivity().getIntent();
        Log.d("PushNotificatin", "onCreate: " + intent);
        Log.d("PushNotificatin", "onCreate: " + intent.getExtras());

        // The Pubnub callback can fire off the UI thread, so the booking is handed to a Handler on
        // the main looper before initBookingDetails touches dialogs and starts activities.
        myPubnub.setNewOrderNotifier(new NewOrderNotifier() {
            @Override
            public void onNewOrderReceived(final NewBookingData newBookingData) {
                Handler mHandler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(android.os.Message msg) {
                        super.handleMessage(msg);
                        initBookingDetails(newBookingData);
                    }
                };
                Message messages = mHandler.obtainMessage();
                mHandler.sendMessage(messages);
            }
        });
        // Same main-thread hand-off as the Pubnub callback, registered on the static setter of the
        // FCM listener service.
        MyFcmListenerService.setNewOrderNotifier(new NewOrderNotifier() {
            @Override
            public void onNewOrderReceived(final NewBookingData newBookingData) {
                Handler mHandler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(android.os.Message msg) {
                        super.handleMessage(msg);
                        initBookingDetails(newBookingData);
                    }
                };
                Message messages = mHandler.obtainMessage();
                mHandler.sendMessage(messages);
            }
        });
        // Moves and turns the car marker on each fix; nothing happens until onMapReady has set
        // googleMap and moveMapToMyLocation has created currentDriverMarker.
        MainActivity.setHomeFragmentLocationUpdates(new HomeFragmentLocationUpdates() {
            @Override
            public void locationUpdates(Location location) {
                if (googleMap != null && currentDriverMarker != null) {
                    // On the first fix there is no earlier location, so previous and current are
                    // the same point and the first rotation comes out as a bearing of 0.
                    if (currentRouteLocation != null) {
                        previousRouteLocation = currentRouteLocation;
                    } else {
                        previousRouteLocation = location;
                    }
                    updatingLatlng = new LatLng(location.getLatitude(), location.getLongitude());
                    currentRouteLocation = location;

                    // Rotate the car marker towards the direction of travel
                    float bearing = previousRouteLocation.bearingTo(currentRouteLocation);
                    currentDriverMarker.setPosition(updatingLatlng);
                    // Centring the anchor makes the icon rotate around its middle instead of its
                    // bottom edge.
                    currentDriverMarker.setAnchor(0.5f, 0.5f);
                    currentDriverMarker.setRotation(bearing);
                }
            }
        });
        // Listens only for the single action added here; the receiver reads an integer "action"
        // extra to decide how to change the switch.
        filter = new IntentFilter();
        filter.addAction("com.jaiecom.driver.nonetwork");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
                // A missing extra defaults to 2. Actions 1 and 4 force the switch off (4 also
                // shows a message); 2 sends status 4 only while the driver is on the job, and 3
                // sends status 3 only while off it.
                int action = intent.getIntExtra("action", 2);
                if (1 == action) {
                    setOnOffJobSelection(false);
                } else if (2 == action) {
                    if (sessionMgr.getIsDriverOnJob()) {
                        makeOnlineOffline(4);
                    }
                } else if (3 == action) {
                    if (!sessionMgr.getIsDriverOnJob()) {
                        makeOnlineOffline(3);
                    }

                } else if (4 == action) {
                    setOnOffJobSelection(false);
                    MyAlertDialogs.adSimpleMsg(getActivity(), getString(R.string.locationUpdateErrorMsg));
                }
            }
        };
    }

    /**
     * Records the booking's order id as the session's order channel, wakes and unlocks the screen
     * on older devices, then asks the server to validate the booking time before any alert is
     * shown.
     */
    public void initBookingDetails(NewBookingData newBookingData) {
        orderChannel = newBookingData.getOrderid();
        sessionMgr.setOrderIdChannel(orderChannel);
        Log.d(TAG, "initBookingDetails: unlockingggg");
        // On older devices, wake and unlock the screen so the new job alert is visible
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            KeyguardManager kgm = (KeyguardManager) mActivity.getSystemService(Context.KEYGUARD_SERVICE);
            boolean isKeyguardUp = kgm.inKeyguardRestrictedInputMode();

            // The keyguard is disabled only when it is currently up, so an already unlocked device
            // is left as it is.
            KeyguardManager.KeyguardLock kgl = kgm.newKeyguardLock("UNLOCK");
            if (isKeyguardUp) {
                kgl.disableKeyguard();
            }

            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        checkBookingTime(newBookingData);
    }

    /**
     * Posts the booking timestamp to the time-check service; only an errFlag of "0" opens
     * NewJobAlertActivity with the booking under the "new" key. Any other flag just dismisses the
     * progress dialog.
     */
    private void checkBookingTime(final NewBookingData newBookingData) {
        // Example trace: after onResume calledTime is 0; the first call makes it 1, a parse
        // failure retries at 2, another at 3, and a third failure stops because 3 < 3 is false, so
        // at most three attempts follow each resume.
        calledTime++;
        JSONObject jsonObject = new JSONObject();
        try {
            MyProgressDialog.showProgressDialog(mActivity, getString(R.string.pleaseWait));
            jsonObject.put("timestamp", newBookingData.getTimestamp());
            Log.d("mura", "checkTimeStamp: " + jsonObject);
            OkHttp3Connection.doOkHttp3Connection(ServiceUrls.CHECK_TIME,
                    OkHttp3Connection.Request_type.POST, jsonObject,
                    new OkHttp3Connection.OkHttp3RequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Log.d("mura", "onSucess: CheckTime REsponce " + result);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                String errFlag = jsonObject.getString("errFlag");
                                MyProgressDialog.dismissProgressDialog();
                                // The comparison is on the string "0", so a numeric errFlag in the
                                // JSON is still read through getString and matched as text.
                                if (errFlag.equals("0")) {
                                    Intent intent = new Intent(mActivity, NewJobAlertActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("new", newBookingData);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                // A response that is not valid JSON, or lacks errFlag, lands here
                                // and triggers the bounded retry.
                                MyProgressDialog.dismissProgressDialog();
                                Log.d(TAG, "onSuccess: Caught 1" + calledTime + "  " + e);
                                if (calledTime < 3) {
                                    Log.d(TAG, "onSuccess: again checking" + calledTime);
                                    checkBookingTime(newBookingData);
                                }
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String error) {
                            // Network failures are not retried; only the dialog is dismissed and
                            // the error logged.
                            MyProgressDialog.dismissProgressDialog();
                            Utility.printLog("mura", "onFailure CheckTime REsponse" + error);
                        }
                    });
        } catch (Exception e) {
            // Failures while building the request, such as a JSONException from put, use the same
            // bounded retry as a bad response.
            MyProgressDialog.dismissProgressDialog();
            Log.d(TAG, "onSuccess: Caught 2" + calledTime + "  " + e);
            if (calledTime < 3) {
                Log.d(TAG, "onSuccess: again checking" + calledTime);
                checkBookingTime(newBookingData);
            }
            e.printStackTrace();
        }
    }

    /**
     * Loads the Oswald Light font and captures the window before the map and views are wired,
     * since initializeViews and later callbacks rely on view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frag_homescreen, null);
        oswaldLight = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Oswald-Light.ttf");
        window = getActivity().getWindow();
        initGoogleMap();
        initializeViews();
        return view;
    }

    /**
     * The map arrives asynchronously through onMapReady; until then googleMap stays null, which
     * moveMapToMyLocation, setMarkers and the location callback check for.
     */
    private void initGoogleMap() {
        SupportMapFragment sMapFrag = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        sMapFrag.getMapAsync(this);
    }

    /**
     * Once the map exists the driver and any loaded job markers are drawn, and marker taps are
     * routed to the activity for the job's current status.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.setOnMapClickListener(this);
        moveMapToMyLocation();
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // The car marker is added without a title, so only job markers, whose titles are
                // list indices, pass this check.
                if (marker != null && marker.getTitle() != null) {
                    // Marker titles hold the index of the order in the list
                    int i = Integer.parseInt(marker.getTitle());
                    // Status "7" opens JobAcceptedActivity, "10" ReachedStore, "11"
                    // OrderPickedActivity and "12" one of two activities; any other status is
                    // ignored.
                    switch (orderdataArrayList.get(i).getStatus()) {
                        case "7":
                            startNxtActivity(JobAcceptedActivity.class, orderdataArrayList.get(i), i);
                            break;
                        case "10":
                            startNxtActivity(ReachedStore.class, orderdataArrayList.get(i), i);
                            break;
                        case "11":
                            startNxtActivity(OrderPickedActivity.class, orderdataArrayList.get(i), i);
                            break;
                        case "12":
                            // For status "12" the session's signature flag chooses the screen:
                            // true goes to SignatureActivity, false to InvoiceActivity.
                            if (sessionMgr.getIsSignatureTaken()) {
                                startNxtActivity(SignatureActivity.class, orderdataArrayList.get(i), i);
                            } else {
                                startNxtActivity(InvoiceActivity.class, orderdataArrayList.get(i), i);
                            }
                            break;
                    }
                }
                // Returning true consumes the tap, so the map skips its default behaviour of
                // centring on the marker and opening an info window.
                return true;
            }
        });
    }

    /**
     * pickupDropMarker holds only the last job marker added; currentDriverMarker is recreated on
     * every map clear and is the marker the location callback moves.
     */
    Marker pickupDropMarker, currentDriverMarker;
    LatLng updatingLatlng;

    /**
     * Redraws the map from scratch: clears every marker, adds the car at the session's stored
     * coordinates, re-adds job markers if any are loaded, then jumps to the driver at zoom 16.
     */
    public void moveMapToMyLocation() {
        if (googleMap != null) {
            googleMap.clear();
            // The block runs when the activity is null or when either fine or coarse location
            // permission has been granted.
            if (mActivity == null || ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The built-in blue dot is turned off because the yellow car marker shows the
                // driver instead.
                googleMap.setMyLocationEnabled(false);
                updatingLatlng = new LatLng(sessionMgr.getDriverCurrentLat(),
                        sessionMgr.getDriverCurrentLng());
                currentDriverMarker = googleMap.addMarker(new MarkerOptions()
                        .position(updatingLatlng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.car_icon_yellow)));
                // The jobs' markers stay next to the car; the camera then centres on the driver.
                if (!orderdataArrayList.isEmpty()) {
                    setMarkers();
                }
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(updatingLatlng, 16.0f));
            }
        }
    }


    @Override
    public void onMapClick(LatLng latLng) {
    }

    /**
     * Binds the views, locks the app bar against dragging, wires the list adapter, the expand and
     * collapse arrows and the my-location button, and attaches the on/off switch listener last.
     */
    private void initializeViews() {

        app_bar_layout = (AppBarLayout) view.findViewById(R.id.app_bar_layout);
        app_bar_layoutLayoutParams = (CoordinatorLayout.LayoutParams) app_bar_layout.getLayoutParams();
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        // Returning false from canDrag stops the user from dragging the app bar, so its height
        // changes only through the arrow buttons.
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                return false;
            }
        });
        app_bar_layoutLayoutParams.setBehavior(behavior);
        tvNoNewJob = (TextView) view.findViewById(R.id.tvNoNewJob);
        rvCurrentJobs = (RecyclerView) view.findViewById(R.id.rvCurrentJobs);
        rvCurrentJobs.setLayoutManager(new LinearLayoutManager(getActivity()));
        currentJobsRVA = new CurrentJobsRVA(getActivity(), orderdataArrayList, true);
        rvCurrentJobs.setAdapter(currentJobsRVA);

        ivArrowDown = (ImageView) view.findViewById(R.id.ivArrowDown);
        ivArrowUp = (ImageView) view.findViewById(R.id.ivArrowUp);
        llRecycler = (RelativeLayout) view.findViewById(R.id.llRecycler);
        ivArrowUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ivArrowUp.setVisibility(View.GONE);
                ivArrowDown.setVisibility(View.VISIBLE);
                llRecycler.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = app_bar_layout.getLayoutParams();

                final float scale = getContext().getResources().getDisplayMetrics().density;
                // Converts 330 dp to pixels with rounding; for example a density of 2.0 gives 330
                // × 2.0 + 0.5 = 660.5, truncated to 660 px, and 1.5 gives 495 px.
                int pixels = (int) (330 * scale + 0.5f);
                params.height = pixels;
                app_bar_layout.setLayoutParams(params);
            }
        });
        ivArrowDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llRecycler.setVisibility(View.GONE);
                ivArrowUp.setVisibility(View.VISIBLE);
                ivArrowDown.setVisibility(View.GONE);
                ViewGroup.LayoutParams params = app_bar_layout.getLayoutParams();
                // Collapsing the list gives the app bar, and so the map inside it, the full height
                // again.
                params.height = AppBarLayout.LayoutParams.MATCH_PARENT;
                app_bar_layout.setLayoutParams(params);
            }
        });

        ivMyLocation = (ImageView) view.findViewById(R.id.ivMyLocation);
        ivMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LatLng latLng = new LatLng(sessionMgr.getDriverCurrentLat(),
                        sessionMgr.getDriverCurrentLng());
                if (googleMap != null) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.0f));
                }
            }
        });

        // When MainActivity first finds a location, the map is redrawn so the car appears at the
        // fresh coordinates.
        mainActivity.setLNFT(new LocationNotifierFirstTime() {
            @Override
            public void onLocationFindFirstTime(boolean isLocationFound) {
                moveMapToMyLocation();
            }
        });

        tvOnOff = (TextView) view.findViewById(R.id.tvOnOff);
        switchOnOff = (SwitchCompat) view.findViewById(R.id.switchOnOff);
        switchOnOff.setOnCheckedChangeListener(this);
    }

    /**
     * Consecutive fixes used by the location callback to compute the car marker's bearing.
     */
    Location previousRouteLocation, currentRouteLocation;

    /**
     * The listener is removed first so no second toggle can start another request while this one
     * is pending. setOnOffJobSelection reattaches it on the error, no-network, not-fetched and
     * parsed-response paths of makeOnlineOffline. Status 4 is sent when the session says the
     * driver is on the job, 3 otherwise.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switchOnOff.setOnCheckedChangeListener(null);
        if (sessionMgr.getIsDriverOnJob()) {
            makeOnlineOffline(4);
        } else {
            makeOnlineOffline(3);
        }
    }

    /**
     * True only when both the device id and the session token read in onCreate are non-empty; a
     * null device id is normalised to an empty string.
     */
    private boolean isValuesFetched() {
        boolean isValuesFetched = false;

        if (deviceId == null || "".equals(deviceId)) {
            deviceId = "";
        } else if (sessionTokenHomeFrag == null || "".equals(sessionTokenHomeFrag)) {

        } else {
            isValuesFetched = true;
        }
        return isValuesFetched;
    }


    /**
     * Runs on every return to the screen, registering the receiver that onPause unregisters, and
     * decides whether to load appointments or leave a pending new booking to onAttach.
     */
    @Override
    public void onResume() {
        super.onResume();
        VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = true;
        // Resetting here gives each resume a fresh budget of three booking-time checks.
        calledTime = 0;
        bookingCheckHandler = new Handler();
        sessionMgr.setIsHomeFragIsOpend(true);
        Handler handler = new Handler();
        // The one-second delay gives the map and a first location fix time to arrive before the
        // redraw; it redraws only once a location has been found.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (VariableConstants.IS_LOCATION_FIND) {
                    moveMapToMyLocation();
                }
            }
        }, 1000);

        if (receiver != null && mActivity != null) {
            mActivity.registerReceiver(receiver, filter);
        } else {
            Log.i("HomeFrag", " onResume oAnimation actio receiver Null");
        }
        long curTime = System.currentTimeMillis() - sessionMgr.getRcvdSysMiliSec();
        Log.d("MURA", "onResume: " + curTime + "\n" + sessionMgr.getIsNewBooking());
        // Appointments load when the stored booking is at least 30 seconds old or no new-booking
        // flag is set; for example a booking stored 12 000 ms ago with the flag set skips the
        // fetch here.
        if (curTime >= 30000L || !(sessionMgr.getIsNewBooking())) {
            sessionMgr.setLastBookingId("");
            // With GPS off the switch is forced off, which also stops the location service and
            // Pubnub subscription in setOnOffJobSelection.
            if (!(Utility.isGpsEnabled(mainActivity)) || mActivity == null) {
                setOnOffJobSelection(false);

            } else {
                try {
                    if (Utility.isNetworkAvailable(mActivity)) {
                        getAppointments();
                    } else {
                        myAlertDialogs.adNotificationAlert(mActivity, getString(R.string.oops),
                                getString(R.string.noNetwork), false);
                    }
                } catch (Exception e) {

                }
            }
        }

    }

    /**
     * Runs before onCreate, so it builds its own SessionManager if needed and can pass a booking
     * received in the last 30 seconds straight to initBookingDetails, clearing the flag so it is
     * handled once.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
        if (sessionMgr == null) {
            sessionMgr = new SessionManager(mActivity);
        }
        // The window must be set here because initBookingDetails may run from this method before
        // onCreateView assigns it.
        window = getActivity().getWindow();
        long curTime = System.currentTimeMillis() - sessionMgr.getRcvdSysMiliSec();
        Log.d("MURA", "onResume: " + curTime + "\n" + sessionMgr.getIsNewBooking());
        // A booking received less than 30 seconds ago is still shown to the driver
        if (curTime < 30000L && (sessionMgr.getIsNewBooking())) {
            sessionMgr.setIsNewBooking(false);
            newBookingData = sessionMgr.getNewBookingData();
            if (newBookingData != null) {
                initBookingDetails(newBookingData);
            }
        }

    }

    /**
     * Requests the driver's appointments with a path built from the driver id and a language id;
     * for example driver "42" with language "en" gives DRIVER_APPTS + "/42/0", and any other
     * language gives ".../42/1".
     */
    public void getAppointments() {
        int languageId;
        if (sessionMgr.getSelectedLanguage().equals("en")) {
            languageId = 0;
        } else {
            languageId = 1;
        }
        if (isValuesFetched()) {
            MyProgressDialog.showProgressDialog(getActivity(), getString(R.string.pleaseWait));
            JSONObject jsonObject = new JSONObject();
            OkHttp3Connection.doOkHttp3Connection(ServiceUrls.DRIVER_APPTS + "/" + sessionMgr.getDriverId() + "/" + languageId
                    , OkHttp3Connection.Request_type.GET, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Log.d("mura", "onSucess: Master Appointments REsponce " + result);
                            // Both outcomes cancel every notification from this app, since the
                            // list shown after the call replaces any job alerts in the tray.
                            notificationManager.cancelAll();
                            MyProgressDialog.dismissProgressDialog();
                            getAppointmentsResponse(result);
                        }

                        @Override
                        public void onError(String error) {
                            notificationManager.cancelAll();
                            MyProgressDialog.dismissProgressDialog();
                            Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                            Utility.printLog("mura", "onFailure Master Appointments REsponse" + error);
                        }
                    });
        } else {
            Log.i("HomeFrag", " getAppointments ");
        }
    }

    /**
     * Parses the appointments response with Gson, syncs the on/off switch from its status, and
     * then either refreshes the list and markers, shows the empty state or handles the server
     * error.
     */
    private void getAppointmentsResponse(String rcvdJsonResponse) {
        if (rcvdJsonResponse == null || "".equals(rcvdJsonResponse)) {
            Log.i("HomeFrag", " loginResponseHandler rcvdJsonResponse == null or empty");
        } else {
            int errFlag, errNum, status;
            AppointmentDetails appointmentDetails;
            String errMsg;
            try {
                Gson gson = new Gson();
                appointmentDetails = gson.fromJson(rcvdJsonResponse, AppointmentDetails.class);

                errFlag = appointmentDetails.getErrFlag();
                errNum = appointmentDetails.getErrNum();
                errMsg = appointmentDetails.getErrMsg();

                // The switch is updated before errFlag is examined, so a status of 3 turns it on
                // even when the response carries an error.
                status = appointmentDetails.getStatus();
                if (3 == status) {
                    setOnOffJobSelection(true);
                } else {
                    setOnOffJobSelection(false);
                }
                if (errFlag == 0) {
                    // A non-empty data list replaces the current orders and redraws markers; an
                    // empty one goes to showNoJob, which clears both the list and the map.
                    if (appointmentDetails.getData().size() > 0) {
                        orderdataArrayList.clear();
                        orderdataArrayList.addAll(appointmentDetails.getData());
                        currentJobsRVA.notifyDataSetChanged();
                        setMarkers();

                    } else {
                        showNoJob();
                    }
                } else if (errFlag == 1) {
                    // errNum 49 clears the stored last-booking details; every other errFlag 1
                    // number goes to the shared API error handler.
                    if (errNum == 49) {
                        Utility.clearLastBookingDtls(sessionMgr);
                    } else {
                        Utility.apiErrorResponseHandler(getActivity(), errNum, errMsg,
                                true);
                    }

                } else {
                    Utility.showToastForError(getActivity());
                }
            } catch (Exception e) {
                Utility.showToastForError(mActivity);
                Log.i("HomeFrag", " getDriverStatusHandler exception : " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Empty-state view: clears the list and the map, shows the no-job text and puts back only the
     * car marker at its last known position.
     */
    private void showNoJob() {
        orderdataArrayList.clear();
        currentJobsRVA.notifyDataSetChanged();
        tvNoNewJob.setVisibility(View.VISIBLE);
        googleMap.clear();
        currentDriverMarker = googleMap.addMarker(new MarkerOptions()
                .position(updatingLatlng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.car_icon_yellow)));

    }

    /**
     * Redraws the car and one marker per job, each titled with its list index for the click
     * handler, then animates the camera to fit the driver and every plotted job with 40 px
     * padding.
     */
    private void setMarkers() {
        tvNoNewJob.setVisibility(View.GONE);
        try {
            if (googleMap != null) {
                googleMap.clear();
                currentDriverMarker = googleMap.addMarker(new MarkerOptions()
                        .position(updatingLatlng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.car_icon_yellow)));
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // The bounds start from the session's driver coordinates, so the builder always
                // has at least one point even when no job status matches a case.
                builder.include(new LatLng(sessionMgr.getDriverCurrentLat(), sessionMgr.getDriverCurrentLng()));
                for (int i = 0; i < orderdataArrayList.size(); i++) {
                    LatLng latLng;
                    switch (orderdataArrayList.get(i).getStatus()) {
                        // Status "7" has no body and falls through to "10", so both draw the flat
                        // pickup pin at the store coordinates.
                        case "7":

                        case "10":
                            latLng = new LatLng(orderdataArrayList.get(i).getStorelat(), orderdataArrayList.get(i).getStorelng());
                            pickupDropMarker = googleMap.addMarker(new MarkerOptions()
                                    .position(latLng)
                                    .flat(true)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.drop_home_map_pickup_pin))
                                    .title("" + i));
                            builder.include(latLng);
                            break;
                        case "11":
                            latLng = new LatLng(orderdataArrayList.get(i).getStorelat(), orderdataArrayList.get(i).getStorelng());
                            pickupDropMarker = googleMap.addMarker(new MarkerOptions()
                                    .position(latLng)
                                    .flat(true)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.drop_home_map_pin_icon))
                                    .title("" + i));
                            builder.include(latLng);
                            break;
                        // Status "12" uses the same drop icon as "11" but without flat, so this
                        // marker stays upright when the map tilts or rotates.
                        case "12":
                            latLng = new LatLng(orderdataArrayList.get(i).getStorelat(), orderdataArrayList.get(i).getStorelng());
                            pickupDropMarker = googleMap.addMarker(new MarkerOptions()
                                    .position(latLng)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.drop_home_map_pin_icon))
                                    .title("" + i));
                            builder.include(latLng);
                            break;
                    }
                }
                LatLngBounds bounds = builder.build();
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 40));
            } else {
                // When the map is not ready yet, the call repeats every second until onMapReady
                // has set googleMap.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMarkers();
                    }
                }, 1000);
                Log.d("setMarkers", "setMarkers: googleMap null");
            }
        } catch (Exception e) {
            Log.d(TAG, "setMarkers: " + e);
        }
    }


    /**
     * Marks the order as started and accepted in the session, stores its id as both the order and
     * last-booking channel and its status, then opens the given activity with the order, its list
     * position and isFromBookings set to false.
     */
    private void startNxtActivity(Class<?> nxtActivityClass, Orderdata orderData, int position) {
        sessionMgr.setIsOrderStarted(true);
        sessionMgr.setIsJobAccepted(true);
        VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = true;
        sessionMgr.setOrderIdChannel(orderData.getOrderId());
        sessionMgr.setLastBookingIDChannel(orderData.getOrderId());
        sessionMgr.setDriverStatusOnBooking(orderData.getStatus());
        Log.d("OrderChannel", "startNxtActivity: " + sessionMgr.getOrderIdChannel());
        Bundle nxtActivityBundle = new Bundle();
        nxtActivityBundle.putBoolean("isFromBookings", false);
        nxtActivityBundle.putInt("position", position);
        nxtActivityBundle.putSerializable("appointmentDetails", orderData);
        Intent intent = new Intent(mActivity, nxtActivityClass);
        intent.putExtras(nxtActivityBundle);
        startActivity(intent);
        // Replaces the default animation with the app's open and close transitions for the
        // activity just started.
        mActivity.overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
    }


    /**
     * Same behaviour as the inline listener on ivMyLocation: animates to the session's driver
     * coordinates at zoom 16 when the map exists.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivMyLocation:
                LatLng latLng = new LatLng(sessionMgr.getDriverCurrentLat(),
                        sessionMgr.getDriverCurrentLng());
                if (googleMap != null) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.0f));
                }
                break;
        }
    }

    /**
     * Callback that MainActivity calls with each new location; this fragment registers one in
     * onCreate and clears it in onDestroy.
     */
    interface HomeFragmentLocationUpdates {
        public void locationUpdates(Location location);
    }

    /**
     * Sends the requested master status with the session token, device id and current GMT time.
     * Every branch that does not reach the server puts the switch back to the stored on/off state,
     * which also reattaches the switch listener.
     */
    private void makeOnlineOffline(int masterStatus) {
        if (isValuesFetched()) {
            if (Utility.isNetworkAvailable(mActivity)) {
                MyProgressDialog.showProgressDialog(mActivity, getString(R.string.updatingStatus));
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("sessionToken", sessionMgr.getSessionToken());
                    jsonObject.put("DeviceId", deviceId);
                    jsonObject.put("status", masterStatus);
                    jsonObject.put("LastOnline", Utility.getCurrentGmtTime());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                OkHttp3Connection.doOkHttp3Connection(ServiceUrls.MAKE_ONLINE_OFFLINE, OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Log.d("mura", "onSucess: makeOnlineOffline REsponse" + result);
                        MyProgressDialog.dismissProgressDialog();
                        makeOnlineOfflinesHandler(result);
                    }

                    @Override
                    public void onError(String error) {
                        MyProgressDialog.dismissProgressDialog();
                        Toast.makeText(mActivity, error, Toast.LENGTH_SHORT).show();
                        Utility.printLog("mura", "onFailure makeOnlineOffline REsponse" + error);
                        // On a network error the switch falls back to the stored state, since the
                        // server did not confirm the change.
                        setOnOffJobSelection(sessionMgr.getIsDriverOnJob());
                    }
                });

            } else {
                setOnOffJobSelection(sessionMgr.getIsDriverOnJob());
                myAlertDialogs.adNotificationAlert(mActivity, getString(R.string.oops),
                        getString(R.string.noNetwork), false);
            }
        } else {
            setOnOffJobSelection(sessionMgr.getIsDriverOnJob());
            Log.i("HomeFrag", " makeOnlineOffline Values not fetched: ");
        }


    }

    /**
     * Applies the server's answer to a status change: on success the switch moves to the opposite
     * of the stored flag, because the request asked for that opposite state; otherwise the error
     * is shown and the switch is restored.
     */
    private void makeOnlineOfflinesHandler(String rcvdJsonResponse) {

        int errorNum;
        String errorMsg;
        int errorFlag;
        if (rcvdJsonResponse == null || "".equals(rcvdJsonResponse)) {
            Log.i("HomeFrag", " updateMasterStatusHandler rcvdJsonResponse == null or empty");
        } else {
            try {
                JSONObject jsnResponse = new JSONObject(rcvdJsonResponse);
                errorNum = Integer.parseInt(jsnResponse.getString("errNum"));
                errorMsg = jsnResponse.getString("errMsg");
                errorFlag = Integer.parseInt(jsnResponse.getString("errFlag"));
                if (errorFlag == 0) {
                    // For example, a driver stored as on the job sent status 4; success turns the
                    // switch and session flag off.
                    if (sessionMgr.getIsDriverOnJob()) {
                        setOnOffJobSelection(false);
                    } else {
                        setOnOffJobSelection(true);
                    }
                } else {
                    if (errorFlag == 1) {
                        Utility.apiErrorResponseHandler(mActivity, errorNum, errorMsg,
                                true);
                    } else {
                        Utility.showToastForError(mActivity);
                    }
                    // Both error branches restore the switch from the session so it matches the
                    // state the server kept.
                    setOnOffJobSelection(sessionMgr.getIsDriverOnJob());
                }
            } catch (Exception e) {
                setOnOffJobSelection(sessionMgr.getIsDriverOnJob());
                Log.i("HomeFrag", " updateMasterStatusHandler exception : " + e);
            }

        }
    }

    /**
     * Pairs with onResume: marks the home screen closed, unregisters the receiver and clears the
     * map, which onResume's delayed moveMapToMyLocation redraws.
     */
    @Override
    public void onPause() {
        super.onPause();
        MyProgressDialog.dismissProgressDialog();
        sessionMgr.setIsHomeFragIsOpend(false);
        if (receiver != null) {
            mActivity.unregisterReceiver(receiver);
        }
        if (googleMap != null) {
            googleMap.clear();
        }
    }

    /**
     * Single place that turns the driver on or off the job: switch state, label text and colour,
     * session flag, background location service and Pubnub subscription all change together.
     */
    private void setOnOffJobSelection(boolean isOnJob) {
        // The listener is detached while setChecked runs so a programmatic change does not call
        // onCheckedChanged and send another status request.
        switchOnOff.setOnCheckedChangeListener(null);
        switchOnOff.setChecked(isOnJob);
        switchOnOff.setOnCheckedChangeListener(this);
        if (isOnJob) {
            tvOnOff.setText(getString(R.string.onTheJob));
            tvOnOff.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
            sessionMgr.setIsDriverOnJob(true);
            // Going on the job starts the shared service instance and subscribes to Pubnub; going
            // off stops and unsubscribes both.
            mActivity.startService(ApplicationController.getMyServiceInstance());
            myPubnub.subscribe();
        } else {
            tvOnOff.setText(getString(R.string.offTheJob));
            tvOnOff.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
            sessionMgr.setIsDriverOnJob(false);
            mActivity.stopService(ApplicationController.getMyServiceInstance());
            myPubnub.unsubscribePubnub();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the shared booking-state flag whenever the fragment leaves the screen.
        VariableConstants.IS_BOOKING_STATE = false;
    }

    /**
     * Unregisters the static callbacks set in onCreate so the Pubnub, FCM and location sources
     * stop calling back into this destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        myPubnub.setNewOrderNotifier(null);
        MyFcmListenerService.setNewOrderNotifier(null);
        MainActivity.setHomeFragmentLocationUpdates(null);
    }

    /**
     * Callback used by both the Pubnub and FCM sources to pass a new booking; the fragment's
     * implementations forward it to initBookingDetails on the main thread.
     */
    public interface NewOrderNotifier {
        void onNewOrderReceived(NewBookingData newBookingData);
    }

    /**
     * Handles only request code 1000; a cancelled result shows the dialog built by
     * MyAlertDialogs.adEnableGPS again, while RESULT_OK is just logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: " + requestCode);
        Log.d(TAG, "onActivityResult: " + resultCode);
        if (requestCode == 1000) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Log.d(TAG, "onActivityResult: Ok");
                    break;
                case Activity.RESULT_CANCELED:
                    Log.d(TAG, "onActivityResult: Cancelled");
                    if (alertDialog != null) {
                        // The check keeps the same dialog from being shown a second time while it
                        // is already on screen.
                        if (!alertDialog.isShowing()) {
                            alertDialog.show();
                        }
                    }
                    break;
            }
        }
    }
}
