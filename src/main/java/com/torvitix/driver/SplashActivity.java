/*
 * Runs the driver app's launch screen, which doubles as the login form. onCreate asks for runtime
 * permissions so the device id can be read, checks Google Play services, applies the saved
 * language and caches an FCM token in SessionManager. If a driver is already logged in, onResume
 * forwards to MainActivity after a delay; otherwise the login/register panel slides up. Login
 * validates the input, requires both deviceId and regId, posts a JSON body to the login URL and,
 * on errFlag 0, fills the session and opens MainActivity. Signup hands the token to
 * RegisterActivity, and forgot-password opens a dialog that posts an email. The fields deviceId,
 * regId, email, password and latLng carry state between these steps.
 */
package com.torvitix.driver;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.torvitix.driver.home.MainActivity;
import com.torvitix.driver.pojo.LoginResponse;
import com.torvitix.driver.utility.MyAlertDialogs;
import com.torvitix.driver.utility.MyImageDownloader;
import com.torvitix.driver.utility.MyImageHandler;
import com.torvitix.driver.utility.MyProgressDialog;
import com.torvitix.driver.utility.OkHttp3Connection;
import com.torvitix.driver.utility.PermissionsChecker;
import com.torvitix.driver.utility.ServiceUrls;
import com.torvitix.driver.utility.SessionManager;
import com.torvitix.driver.utility.Utility;
import com.torvitix.driver.utility.VariableConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Persistent store read for language, login state and push token, and written with everything
     * the login response returns.
     */
    private SessionManager sessionMgr;

    /**
     * Index 0 is latitude and index 1 is longitude; both stay zero until isValuesFetched replaces
     * the array with Utility.getLocation, and loginRequest sends whatever it holds.
     */
    private double[] latLng = new double[2];
    /**
     * Request code handed to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private RelativeLayout rloginandregisterlayout;
    protected int _splashTime = 1000;
    protected boolean _active = true;
    private Context context;

    private String SENDER_ID = "YOUR_SENDER_ID";

    /**
     * Filled from regId in isValuesFetched once a token is known.
     */
    private String PushToken = "";
    /**
     * Refreshed from the session on every click, so a token stored after onCreate is still picked
     * up.
     */
    private String regId;
    /**
     * Set only once the permission set is granted (or directly below Android M); while it is null
     * or empty, isValuesFetched blocks login.
     */
    private String deviceId;

    /**
     * Kept as a field so a re-request after a rationale asks for the same five permissions again.
     */
    private ArrayList<PermissionsChecker.MyPermissionConstants> myPermissionConstantsArrayList;
    /**
     * Set by onRequestPermissionsResult when any permission in the batch was denied, and read by
     * onPermissionDenied.
     */
    private boolean isDeninedRTPs = false;
    /**
     * Set to whether the system will still show a rationale for the first denied permission; false
     * means the user chose not to be asked again.
     */
    private boolean showRationaleRTPs = false;
    /**
     * Ties onRequestPermissionsResult back to the request made in checkAndRequestPermissions.
     */
    private final int PERMISSION_CODE_DEVICE_ID = 12345;

    /**
     * Held as a field so onResume can close a dialog left open and the dialog's own buttons can
     * dismiss it.
     */
    private Dialog ad_ForgotPassword;

    private Button btnLogin, btnsignup;
    private TextInputLayout tilEmail_splashAct;
    private EditText etEmail, etPassword;
    private TextView forgot_password;
    private String email, password;
    private RelativeLayout rlLogginRipple;

    private Typeface openSansRegular;

    private MyAlertDialogs myAlertDialogs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        sessionMgr = new SessionManager(this);
        myAlertDialogs = MyAlertDialogs.getInstance();

        // Runs first so that, below Android M, deviceId is available at once.
        checkAndRequestPermissions();

        checkPlayServices();

        // Marks the app as live in the shared VariableConstants flag.
        VariableConstants.IS_APP_LIVE = true;

        // Loaded before initializeViews, which applies this typeface to every field and button.
        openSansRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");

        initializeViews();

        // Runs after sessionMgr exists, since it reads and writes the stored token.
        getRegistrationId();
    }

    // Getting FCM registration token
    private void getRegistrationId() {

        // A token is fetched only when Play services is available and either no token is stored or
        // the session flags that a new one was generated; the flag is then cleared so later
        // launches reuse the stored token.
        if (checkPlayServices()) {
            if (sessionMgr.getRegId().equals("") || sessionMgr.getIsNewFCMTokenGenerated()) {
                String token = FirebaseInstanceId.getInstance().getToken();
                sessionMgr.setRegId(token);
                sessionMgr.setIsNewFCMTokenGenerated(false);
            }
        }
    }

    /**
     * From Android M on, deviceId is read only when checkPermission reports the whole list as
     * granted; otherwise the result arrives later in onRequestPermissionsResult. Below M,
     * permissions are granted at install, so the id is read directly.
     */
    private void checkAndRequestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            myPermissionConstantsArrayList = new ArrayList<>();
            myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_READ_PHONE_STATE);
            myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_READ_EXTERNAL_STORAGE);
            myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_WRITE_EXTERNAL_STORAGE);
            myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_ACCESS_FINE_LOCATION);
            myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_ACCESS_COARSE_LOCATION);
            if (PermissionsChecker.checkPermission(this, myPermissionConstantsArrayList, PERMISSION_CODE_DEVICE_ID)) {
                deviceId = Utility.getDeviceId(this);
            }
        } else {
            Log.d("", "checkAndRequestPermissions: called");
            deviceId = Utility.getDeviceId(this);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this screen's request code is handled here; any other code goes to the superclass.
        if (requestCode == PERMISSION_CODE_DEVICE_ID) {
            // An empty result array, which occurs when the request is interrupted, changes
            // nothing.
            if (grantResults.length > 0) {
                // the first denied permission decides
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    // The scan stops at the first denial. For example, if phone state is granted
                    // and read storage is denied, the rationale flag reflects the storage
                    // permission only.
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        isDeninedRTPs = true;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            showRationaleRTPs = shouldShowRequestPermissionRationale(permission);
                        }
                        break;
                    }
                }
                // Called even when every permission was granted; in that case isDeninedRTPs is
                // false and the device id is read.
                onPermissionDenied();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Three outcomes are possible. A denial with no rationale left shows the permission-denied
     * dialog. A denial where a rationale may still be shown clears the flag and asks for the whole
     * list again, which can repeat until the user grants or refuses permanently. No denial reads
     * the device id.
     */
    private void onPermissionDenied() {
        if (isDeninedRTPs) {
            if (!showRationaleRTPs) {
                PermissionsChecker.aDialogOnPermissionDenied(this);
            } else {
                isDeninedRTPs = false;
                PermissionsChecker.checkPermission(this, myPermissionConstantsArrayList, PERMISSION_CODE_DEVICE_ID);
            }
        } else {
            deviceId = Utility.getDeviceId(this);

        }
    }

    private void initializeViews(){
        //setting up edit fields and button
        tilEmail_splashAct = (TextInputLayout) findViewById(R.id.tilEmail_splashAct);
        etEmail = (EditText) findViewById(R.id.etEmail_splashAct);
        etEmail.setTypeface(openSansRegular);

        etPassword = (EditText) findViewById(R.id.etPassword_splashAct);
        etPassword.setTypeface(openSansRegular);

        forgot_password = (TextView) findViewById(R.id.tvForgotPswd_splashAct);
        forgot_password.setOnClickListener(this);
        forgot_password.setTypeface(openSansRegular);

        btnsignup = (Button) findViewById(R.id.btnSignup_splashAct);
        btnsignup.setOnClickListener(this);
        btnsignup.setTypeface(openSansRegular);

        btnLogin = (Button) findViewById(R.id.btnLogin_splashAct);
        btnLogin.setOnClickListener(this);
        btnLogin.setTypeface(openSansRegular);

        // The application context is used for the restart intent below, which is why that intent
        // needs FLAG_ACTIVITY_NEW_TASK.
        context = getApplicationContext();

        rloginandregisterlayout = (RelativeLayout) findViewById(R.id.rloginandregisterlayout);

        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {

            }
        });

        Log.d("Rtl", "initializeViews: 1");
        // The locale is applied before the layout direction, so resources resolved afterwards use
        // the saved language.
        setLocale(sessionMgr.getSelectedLanguage(),this);
        if(sessionMgr.getSelectedLanguage().equals("ar")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Forcing RTL on the decor view requires API 17, hence the version guard.
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
        }

        // restart once so the Arabic locale is applied to the whole screen
        if(!sessionMgr.getIsDriverLoggedIn() && sessionMgr.getSelectedLanguage().equals("ar") && !sessionMgr.getSplashRefreshed()){
            sessionMgr.setSplashRefreshed(true);
            Intent refresh = new Intent(context, SplashActivity.class);
            refresh.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(refresh);
        }


    }

    /**
     * Changes the resources' configuration in place, so later string and layout lookups through
     * this context use lang. Any exception is only logged, and the previous locale stays in
     * effect.
     */
    public static void setLocale(String lang,Context context)
    {
        try {
            Locale myLocale = new Locale(lang);
            Resources res = context.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = myLocale;
            res.updateConfiguration(conf, dm);
        }
        catch (Exception e){
            Utility.printLog("select_language inside Exception" + e.toString());
        }
    }

    /**
     * Returns true only on SUCCESS. A user-recoverable error shows the Play services dialog with
     * PLAY_SERVICES_RESOLUTION_REQUEST and returns false; any other error finishes the activity
     * and also returns false.
     */
    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the installed versionCode. The lookup uses this app's own package name, so
     * NameNotFoundException is rethrown unchecked rather than handled.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-checking on return lets a permission the user granted in system settings fill
        // deviceId without a fresh launch.
        checkAndRequestPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Closes a forgot-password dialog left open when the screen was left.
        if (ad_ForgotPassword != null && ad_ForgotPassword.isShowing()) {
            ad_ForgotPassword.dismiss();
        }

        // A logged-in driver sees only the splash: the panel is hidden at once, and after 1500 ms
        // MainActivity opens and this screen finishes. Otherwise the form slides in from the
        // bottom.
        if (sessionMgr.getIsDriverLoggedIn()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
                }
            }, 1500);
            rloginandregisterlayout.setVisibility(View.GONE);
        } else {
            Animation slideupAnimation = AnimationUtils
                    .loadAnimation(this, R.anim.bottom_to_top);
            rloginandregisterlayout.setAnimation(slideupAnimation);

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View view) {
        // Read before the switch so both login and signup see the latest stored token.
        regId = sessionMgr.getRegId();
        Log.d("REgistrationId", "getRegistrationId: " + sessionMgr.getRegId());
        switch (view.getId()) {
            case R.id.tvForgotPswd_splashAct:
                if (Utility.isNetworkAvailable(this)) {
                    aDForgotPswd();
                } else {
                    MyAlertDialogs.adNotificationAlert(this, getResources().getString(R.string.oops), getResources().getString(R.string.noNetwork), false);
                }
                break;

            case R.id.btnLogin_splashAct:
                // Checks run in this order: network, then field validation, then device id and
                // token. Only when all three pass is the request sent.
                Utility.hideSoftKeyboard(this);

                // Both values are trimmed, so a password made only of spaces counts as empty in
                // validateValues.
                email = etEmail.getText().toString().trim();
                password = etPassword.getText().toString().trim();

                if (Utility.isNetworkAvailable(this)) {
                    if (validateValues()) {
                        if (isValuesFetched()) {
                            loginRequest();
                        } else {
                            Utility.printLog("SplashAct Values not fetched: ");
                        }
                    } else {
                        Utility.printLog("SplashAct Values not fetched: ");

                    }
                } else {
                    MyAlertDialogs.adNotificationAlert(this, getResources().getString(R.string.oops), getResources().getString(R.string.noNetwork), false);
                }

                break;
            case R.id.btnSignup_splashAct:
                if (Utility.isNetworkAvailable(this)) {
                    // Signup needs a push token, which is passed to RegisterActivity under the
                    // extra "push_Token"; without one, only the NoRegIdMsg toast appears.
                    if (regId != null && !"".equals(regId)) {
                        Intent registrationIntent = new Intent(this, RegisterActivity.class);
                        registrationIntent.putExtra("push_Token",regId);
                        startActivity(registrationIntent);
                        overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
                    } else {
                        Toast.makeText(this, R.string.NoRegIdMsg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    MyAlertDialogs.adNotificationAlert(this, getResources().getString(R.string.oops), getResources().getString(R.string.noNetwork), false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {

        Utility.hideSoftKeyboard(this);
        return true;
    }

    /**
     * Returns false with no message when deviceId is missing. It returns false and shows
     * NoRegIdMsg, after re-checking Play services, when the token is missing. Only when both exist
     * does it store the device id and refresh the location.
     */
    private boolean isValuesFetched() {
        boolean valuesFetched = true;


        if (deviceId != null && !"".equals(deviceId)) {
            sessionMgr.setDeviceId(deviceId);
            Log.d("Splashi", "SplashAct isValuesFetched DeviceId: " + sessionMgr.getDeviceId());
            Log.d("Splashi", "SplashAct isValuesFetched DeviceId: " + deviceId);
            if (regId != null && !"".equals(regId)) {
                PushToken = regId;

                Utility.printLog("SplashAct Latitude: " + latLng[0]);

                latLng = Utility.getLocation(this);
                // A zero coordinate is not stored, so a failed fix does not overwrite a saved
                // position. For example, (0, 46.7) updates only the stored longitude. Each axis is
                // checked on its own.
                if (!(latLng[0] == 0)) {
                    sessionMgr.setDriverCurrentLat(String.valueOf(latLng[0]));
                }

                if (!(latLng[1] == 0)) {
                    sessionMgr.setDriverCurrentLng(String.valueOf(latLng[1]));
                }

            } else {
                checkPlayServices();
                Toast.makeText(this, R.string.NoRegIdMsg, Toast.LENGTH_LONG).show();
                valuesFetched = false;
            }

        } else {
            valuesFetched = false;
        }
        return valuesFetched;
    }

    /**
     * Only the first failing check shows its toast, in this order: empty email, email not matching
     * Patterns.EMAIL_ADDRESS, empty password.
     */
    private boolean validateValues() {

        boolean valuesValidated = false;
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        if (email.length() <= 0) {
            Toast.makeText(this, R.string.validate_email, Toast.LENGTH_SHORT).show();
        } else if (!emailPattern.matcher(email).matches()) {
            Toast.makeText(this, R.string.validate_invalidemail, Toast.LENGTH_SHORT).show();
        } else if (password.length() <= 0) {
            Toast.makeText(this, R.string.validate_password, Toast.LENGTH_SHORT).show();
        } else {
            valuesValidated = true;
        }

        return valuesValidated;
    }


    private void loginRequest() {
        if (Utility.isNetworkAvailable(this)) {
            MyProgressDialog.showProgressDialog(this, getString(R.string.loginmessage));

            // Sent as LastOnline in the request body.
            String currentDate = Utility.getCurrentGmtTime();
            sessionMgr.setDeviceId(deviceId);

            JSONObject jsonObject = new JSONObject();


            try {
                jsonObject.put("Email", email);
                jsonObject.put("Password", password);
                jsonObject.put("DeviceType", "2");
                jsonObject.put("DeviceId", deviceId);
                jsonObject.put("DeviceToken", sessionMgr.getRegId());
                jsonObject.put("Os",String.valueOf(Build.VERSION.SDK_INT));
                jsonObject.put("AppVersion", "1.0");
                // These coordinates come from the location that isValuesFetched just read; a
                // failed fix sends zeros.
                jsonObject.put("latitude", latLng[0]);
                jsonObject.put("longitude", latLng[1]);
                jsonObject.put("LastOnline", currentDate);
                jsonObject.put("DeviceMake", Utility.getDeviceName());
                jsonObject.put("DeviceModel", Utility.getDeviceModel());
                // the password is kept out of the logs
                JSONObject loggableRequest = new JSONObject(jsonObject.toString());
                loggableRequest.remove("Password");
                Log.d("Login", "signinRequest: " + loggableRequest);
                Log.d("trace", "loginRequest: " + loggableRequest);
            } catch (JSONException e) {
                // On JSONException the stack trace is printed and the request still goes out with
                // whichever keys were put before the failure.
                e.printStackTrace();
            }


            // Both callbacks dismiss the progress dialog. A success hands the raw body to
            // loginResponseHandler, and an error shows the error text as a toast.
            OkHttp3Connection.doOkHttp3Connection(ServiceUrls.LOGIN_URL,
                    OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Log.d("trace", "onSucess: loginREsponce " + result);
                            MyProgressDialog.dismissProgressDialog();
                            loginResponseHandler(result);
                        }

                        @Override
                        public void onError(String error) {
                            MyProgressDialog.dismissProgressDialog();
                            Toast.makeText(getApplicationContext(), error,
                                    Toast.LENGTH_SHORT).show();
                            Utility.printLog("trace", "onFailure LoginREsponse" + error);
                        }
                    });
        } else {
            MyAlertDialogs.adNotificationAlert(this, getResources().getString(R.string.oops), getResources().getString(R.string.noNetwork), false);
        }

    }


    private void loginResponseHandler(String rcvdJsonResponse) {
        Utility.printLog("SplashAct loginResponseHandler rcvdJsonResponse: " + rcvdJsonResponse);
        // A null or empty body only dismisses the progress dialog and logs, so the user gets no
        // message.
        if (rcvdJsonResponse != null && !"".equals(rcvdJsonResponse)) {
            try {
                Gson gson = new Gson();
                LoginResponse loginResponse = gson.fromJson(rcvdJsonResponse, LoginResponse.class);

                // The parsed value is not kept, but a non-numeric errNum throws here and lands in
                // the catch below.
                Integer.parseInt(loginResponse.getErrNum());
                // A missing or non-numeric errFlag also throws, and the catch shows the generic
                // error toast.
                int errFlag = Integer.parseInt(loginResponse.getErrFlag());
                String errMsg = loginResponse.getErrMsg();

                if (loginResponse != null) {
                    // errFlag 0 is success and fills the session; 1 shows the server's errMsg; any
                    // other value shows the generic error toast.
                    if ((errFlag == 0)) {
                        sessionMgr.setDriverEmailId(email);
                        sessionMgr.setSessionToken(loginResponse.getSessionToken());
                        sessionMgr.setDriverId(loginResponse.getDriverId());
                        sessionMgr.setDriverFirstName(loginResponse.getDriverName());
                        sessionMgr.setDriverPhoneNo(loginResponse.getPhone());
                        sessionMgr.setPubnubPublishKey(loginResponse.getPubnubPublishKey());
                        sessionMgr.setPubnubSubscribeKey(loginResponse.getPubnubSubscribeKey());
                        sessionMgr.setPresenceChannel(loginResponse.getPresenceChn());
                        sessionMgr.setServerChannel(loginResponse.getServerChannel());
                        sessionMgr.setChatChannel(loginResponse.getChatChannel());
                        sessionMgr.setDriverProfilePicUrl(loginResponse.getProfilePic());
                        Log.i("SplashAct", "ProfilePic url: " + sessionMgr.getDriverProfilePicUrl());

                        // The picture is downloaded only for a non-empty URL, and its path is
                        // stored only if the album directory exists. The stored path joins that
                        // directory and "/ProfilePic.jpg", the same file name passed to the
                        // downloader.
                        if (!"".equals(loginResponse.getProfilePic()) && loginResponse.getProfilePic() != null) {

                            MyImageHandler myImageHandler = MyImageHandler.getInstance();
                            File directory = myImageHandler.getAlbumStorageDir(this, "DriverApp/Media/Images/ProfilePictures", true);

                            if (directory.exists()) {
                                MyImageDownloader myImageDownloader = MyImageDownloader.getInstance();
                                myImageDownloader.downloadImage(directory.getPath(), "ProfilePic.jpg", loginResponse.getProfilePic(), null);

                                String profilePicPath = directory.getPath() + "/ProfilePic.jpg";
                                sessionMgr.setDriverProfilePicPath(profilePicPath);
                            }
                        }
                        // Set before MainActivity starts, so the next launch takes the logged-in
                        // branch in onResume.
                        sessionMgr.setIsDriverLoggedIn(true);
                        MyProgressDialog.dismissProgressDialog();
                        Intent intent = new Intent(this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
                    } else if (errFlag == 1) {
                        MyProgressDialog.dismissProgressDialog();
                        Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();

                    } else {
                        MyProgressDialog.dismissProgressDialog();
                        Utility.showToastForError(this);
                        Utility.printLog("SplashAct loginResponseHandler loginResponse == null");
                    }
                }
            } catch (Exception e) {
                MyProgressDialog.dismissProgressDialog();
                Utility.showToastForError(this);
                Utility.printLog("SplashAct loginResponseHandler exception : " + e);
            }
        } else {
            MyProgressDialog.dismissProgressDialog();
            Utility.printLog("SplashAct loginResponseHandler rcvdJsonResponse == null or empty");
        }
    }

    private void aDForgotPswd() {

        // A new dialog is built on each tap and replaces the field, so onResume and the buttons
        // act on the latest one.
        ad_ForgotPassword = new Dialog(this);
        ad_ForgotPassword.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ad_ForgotPassword.setContentView(R.layout.alert_dialog_forgot_pswd);

        TextView tvForgotPswdTitle = (TextView) ad_ForgotPassword.findViewById(R.id.tvForgotPswdTitle);
        tvForgotPswdTitle.setTypeface(openSansRegular);

        TextView tvForgotPswdMsg = (TextView) ad_ForgotPassword.findViewById(R.id.tvForgotPswdMsg);
        tvForgotPswdMsg.setTypeface(openSansRegular);

        final EditText etEmailForgotPswd = (EditText) ad_ForgotPassword.findViewById(R.id.etEmailForgotPswd);

        TextView tvSubmit = (TextView) ad_ForgotPassword.findViewById(R.id.tvSubmit);
        tvSubmit.setTypeface(openSansRegular);
        tvSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String emailForgotPswd = etEmailForgotPswd.getText().toString().trim();
                Pattern emailPattern = Patterns.EMAIL_ADDRESS;

                // Uses the same email rules as the login form. Only a valid address sends the
                // request and closes the dialog; an invalid one keeps the dialog open with a
                // toast.
                if (emailForgotPswd.length() <= 0) {
                    Toast.makeText(SplashActivity.this, R.string.validate_email, Toast.LENGTH_SHORT).show();
                } else if (!emailPattern.matcher(emailForgotPswd).matches()) {
                    Toast.makeText(SplashActivity.this, R.string.validate_invalidemail, Toast.LENGTH_SHORT).show();
                } else {
                    forgotPswdRequest(emailForgotPswd);
                    ad_ForgotPassword.dismiss();
                }
            }
        });
        TextView tvCancel = (TextView) ad_ForgotPassword.findViewById(R.id.tvCancel);
        tvCancel.setTypeface(openSansRegular);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad_ForgotPassword.dismiss();
            }
        });
        ad_ForgotPassword.show();
    }

    /**
     * The body holds only the email. Both callbacks dismiss the progress dialog before handling
     * the result.
     */
    private void forgotPswdRequest(String emailId) {
        if (Utility.isNetworkAvailable(this)) {
            MyProgressDialog.showProgressDialog(this, getString(R.string.loading));
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("Email", emailId);
                Log.d("trace", "forgetRequest: " + jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            OkHttp3Connection.doOkHttp3Connection(ServiceUrls.FORGOT_PASSWORD_URL,
                    OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Log.d("trace", "onSucess: forgetREsponce " + result);
                            MyProgressDialog.dismissProgressDialog();
                            forgotPswdResponseHandler(result);
                        }

                        @Override
                        public void onError(String error) {
                            MyProgressDialog.dismissProgressDialog();
                            Toast.makeText(getApplicationContext(), error,
                                    Toast.LENGTH_SHORT).show();
                            Utility.printLog("trace", "onFailure LoginREsponse" + error);
                        }
                    });
        } else {
            MyAlertDialogs.adNotificationAlert(this, getResources().getString(R.string.oops), getResources().getString(R.string.noNetwork), false);
        }

    }


    private void forgotPswdResponseHandler(String rcvdJsonResponse) {
        // Dismissing again is harmless even though onSuccess already closed the dialog.
        MyProgressDialog.dismissProgressDialog();
        if (!(rcvdJsonResponse == null) && !("".equals(rcvdJsonResponse))) {
            try {
                JSONObject jsnResponse = new JSONObject(rcvdJsonResponse);
                // Must be present: a missing errNum or errMsg throws JSONException and shows the
                // generic error toast instead.
                jsnResponse.getString("errNum");
                String errorMsg = jsnResponse.getString("errMsg");
                // The server's errMsg is shown whatever errNum says, so one dialog reports both
                // success and failure.
                MyAlertDialogs.adSimpleMsg(this, errorMsg);
            } catch (Exception e) {
                Utility.showToastForError(this);
                e.printStackTrace();
            }
        } else {
            Utility.printLog("SplashAct forgotPswdRequest rcvdJsonResponse == null or empty");
        }

    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Clearing the flag lets the Arabic restart in initializeViews happen again on a later
        // launch.
        sessionMgr.setSplashRefreshed(false);
    }
}
