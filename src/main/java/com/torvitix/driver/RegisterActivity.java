/*
 * Collects a new driver's name, email, phone and password, checks them on the device, and posts
 * them with device details and the push token to the registration URL. The register button's
 * listener reads and trims all four fields into the activity's fields, then checks the network
 * before validateValues, so registrationRequest sends the values read on that same click. The
 * server's reply arrives on the OkHttp callback, which dismisses the progress dialog before
 * registrationResponseHandler picks a dialog or a toast by errFlag. The back arrow and the back
 * key both leave through closeActivity, so either path plays the same exit animation.
 */
package com.torvitix.driver;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvitix.driver.utility.MyAlertDialogs;
import com.torvitix.driver.utility.MyProgressDialog;
import com.torvitix.driver.utility.OkHttp3Connection;
import com.torvitix.driver.utility.ServiceUrls;
import com.torvitix.driver.utility.Utility;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up form for a new driver (extra "push_Token" from SplashActivity). On success the driver
 * goes back to the login screen.
 */
public class RegisterActivity extends AppCompatActivity {

    private static final String TAG = "RegisterActivity";

    private Typeface openSansRegular;
    /**
     * Replaced in onCreate by the intent extra; when the extra is absent that gives null, and
     * JSONObject.put with a null value leaves PushToken out of the request body.
     */
    private String pushToken = "";
    /**
     * Filled by the register click listener and read by validateValues and registrationRequest;
     * they stay null until the first click.
     */
    private String name, email, phone, password;

    private TextView tvTitleRegister;
    private ImageView ivBackRegister;
    private EditText etNameRegister, etEmailRegister, etPhoneRegister, etPasswordRegister;
    private Button btnRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        pushToken = getIntent().getStringExtra("push_Token");
        openSansRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");

        initializeViews();
    }

    private void initializeViews() {
        ivBackRegister = (ImageView) findViewById(R.id.ivBackRegister);
        ivBackRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });

        tvTitleRegister = (TextView) findViewById(R.id.tvTitleRegister);
        tvTitleRegister.setTypeface(openSansRegular);

        etNameRegister = (EditText) findViewById(R.id.etNameRegister);
        etNameRegister.setTypeface(openSansRegular);

        etEmailRegister = (EditText) findViewById(R.id.etEmailRegister);
        etEmailRegister.setTypeface(openSansRegular);

        etPhoneRegister = (EditText) findViewById(R.id.etPhoneRegister);
        etPhoneRegister.setTypeface(openSansRegular);

        etPasswordRegister = (EditText) findViewById(R.id.etPasswordRegister);
        etPasswordRegister.setTypeface(openSansRegular);

        btnRegister = (Button) findViewById(R.id.btnRegister);
        btnRegister.setTypeface(openSansRegular);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.hideSoftKeyboard(RegisterActivity.this);

                // Trimming means input of only spaces counts as empty; the password also loses
                // leading and trailing spaces, so " p1 " is sent as "p1".
                name = etNameRegister.getText().toString().trim();
                email = etEmailRegister.getText().toString().trim();
                phone = etPhoneRegister.getText().toString().trim();
                password = etPasswordRegister.getText().toString().trim();

                // Without a network nothing is validated or sent; an alert explains instead.
                if (Utility.isNetworkAvailable(RegisterActivity.this)) {
                    if (validateValues()) {
                        registrationRequest();
                    } else {
                        Utility.printLog(TAG, "RegisterAct values not valid");
                    }
                } else {
                    MyAlertDialogs.adNotificationAlert(RegisterActivity.this, getString(R.string.oops), getString(R.string.noNetwork), false);
                }
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure, so only one toast shows: name "Ann" with
     * email "ann@" fails the pattern check and reports an invalid email without looking at phone
     * or password. The phone has no format check, only a non-empty one.
     */
    private boolean validateValues() {
        boolean valuesValidated = false;
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        if (name.length() <= 0) {
            Toast.makeText(this, R.string.validate_name, Toast.LENGTH_SHORT).show();
        } else if (email.length() <= 0) {
            Toast.makeText(this, R.string.validate_email, Toast.LENGTH_SHORT).show();
        } else if (!emailPattern.matcher(email).matches()) {
            Toast.makeText(this, R.string.validate_invalidemail, Toast.LENGTH_SHORT).show();
        } else if (phone.length() <= 0) {
            Toast.makeText(this, R.string.validate_phone, Toast.LENGTH_SHORT).show();
        } else if (password.length() <= 0) {
            Toast.makeText(this, R.string.validate_password, Toast.LENGTH_SHORT).show();
        } else {
            valuesValidated = true;
        }
        return valuesValidated;
    }

    /**
     * The progress dialog opened here is dismissed in both callbacks below.
     */
    private void registrationRequest() {
        MyProgressDialog.showProgressDialog(this, getString(R.string.pleaseWait));
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Name", name);
            jsonObject.put("Email", email);
            jsonObject.put("Phone", phone);
            jsonObject.put("Password", password);
            jsonObject.put("DeviceType", "2");
            jsonObject.put("DeviceId", Utility.getDeviceId(this));
            jsonObject.put("PushToken", pushToken);
            // The password is kept out of the logs.
            JSONObject loggableRequest = new JSONObject(jsonObject.toString());
            // The copy is made by serializing and reparsing, so removing Password here leaves the
            // body that is sent intact.
            loggableRequest.remove("Password");
            Log.d(TAG, "registrationRequest: " + loggableRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttp3Connection.doOkHttp3Connection(ServiceUrls.REGISTRATION_URL,
                OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Log.d(TAG, "onSuccess: registration " + result);
                        MyProgressDialog.dismissProgressDialog();
                        registrationResponseHandler(result);
                    }

                    @Override
                    public void onError(String error) {
                        MyProgressDialog.dismissProgressDialog();
                        // The application context is used so the toast does not depend on this
                        // activity still being shown.
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        Utility.printLog(TAG, "onError registration " + error);
                    }
                });
    }

    private void registrationResponseHandler(String rcvdJsonResponse) {
        // An empty reply ends here with the dialog already closed and no message for the driver.
        if (rcvdJsonResponse == null || "".equals(rcvdJsonResponse)) {
            Utility.printLog(TAG, "registrationResponseHandler rcvdJsonResponse == null or empty");
            return;
        }
        try {
            JSONObject jsnResponse = new JSONObject(rcvdJsonResponse);
            // getInt and getString throw when errFlag or errMsg is missing or errFlag is not
            // numeric; the catch below only logs it, so the driver sees nothing.
            int errFlag = jsnResponse.getInt("errFlag");
            String errMsg = jsnResponse.getString("errMsg");
            // errFlag 0 shows the server's message in the dialog from
            // MyAlertDialogs.adFinishCrntActivity, 1 shows it as a toast, and any other value,
            // such as 2, gives Utility's generic error toast.
            if (errFlag == 0) {
                MyAlertDialogs.adFinishCrntActivity(this, getString(R.string.registerDoneTitle), errMsg);
            } else if (errFlag == 1) {
                Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
            } else {
                Utility.showToastForError(this);
            }
        } catch (Exception e) {
            Utility.printLog(TAG, "registrationResponseHandler exception : " + e);
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    private void closeActivity() {
        // overridePendingTransition has to follow finish directly for the closing animation to
        // replace the default one.
        finish();
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }
}
