/*
 * Captures a drawn signature for an order, saves it as a JPEG in a local album folder, uploads it
 * to Amazon S3, then reports status "14" to the server with the signature's URL. A save click on
 * Android 6.0+ first passes a runtime permission check, and a denied check resumes in
 * onRequestPermissionsResult. The file name is built in onCreate, the local file in
 * addSignatureToGallery, and uploadToAmazon reads both, so the save must succeed before the
 * upload. On a successful status reply the screen publishes the status via MyPubnub, clears the
 * stored booking details and closes.
 */
package com.torvitix.driver.home;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.torvitix.driver.R;
import com.torvitix.driver.pojo.Orderdata;
import com.torvitix.driver.utility.MyAlertDialogs;
import com.torvitix.driver.utility.MyAmazonS3;
import com.torvitix.driver.utility.MyImageHandler;
import com.torvitix.driver.utility.MyPubnub;
import com.torvitix.driver.utility.PermissionsChecker;
import com.torvitix.driver.utility.SessionManager;
import com.torvitix.driver.utility.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class SignatureActivity extends Activity {

    private SignaturePad mSignaturePad;
    private Button mClearButton;
    private Button mSaveButton;
    /**
     * Null until addSignatureToGallery runs; uploadToAmazon uploads whatever file this holds.
     */
    private File takenNewSignature;
    /**
     * Used both as the local file name and as the S3 key suffix, e.g. order sequence id 123 gives
     * "123.jpg" and the key "signatures/123.jpg"; a second save overwrites the same file and key.
     */
    private String newSignatureName = "";
    private SessionManager sessionMgr;
    private Orderdata orderdata;
    private MyAmazonS3 amazonS3;
    /**
     * Tags the permission request so onRequestPermissionsResult can tell its own result from
     * others.
     */
    private int REQUEST_CODE_PERMISSION_MULTIPLE = 6789;
    /**
     * Rebuilt on each save click on API 23+ and reused by onRequestPermissionsResult to ask again;
     * it stays null on older devices, where no request is made.
     */
    private ArrayList<PermissionsChecker.MyPermissionConstants> myPermissionConstantsArrayList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_layout);

        sessionMgr = new SessionManager(SignatureActivity.this);
        // setLayoutDirection exists only from API 17, so the right-to-left switch for Arabic is
        // skipped on older versions.
        if (sessionMgr.getSelectedLanguage() != null && sessionMgr.getSelectedLanguage().equals("ar") && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        // The starting intent must carry an Orderdata under "appointmentDetails"; with no extras
        // at all this line throws a NullPointerException.
        orderdata = (Orderdata) getIntent().getExtras().getSerializable("appointmentDetails");
        newSignatureName = orderdata.getOrderseqId() + ".jpg";
        amazonS3 = MyAmazonS3.getInstance(SignatureActivity.this, "YOUR_COGNITO_IDENTITY_POOL_ID");

        mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
        // Save and Clear are enabled only while the pad holds a stroke. The buttons are looked up
        // below, but these callbacks run only on touch, after onCreate returns.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                mSaveButton.setEnabled(true);
                mClearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                mSaveButton.setEnabled(false);
                mClearButton.setEnabled(false);
            }
        });

        mClearButton = (Button) findViewById(R.id.clear_button);
        mSaveButton = (Button) findViewById(R.id.save_button);

        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the pad fires onClear, which disables both buttons again.
                mSignaturePad.clear();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // On API 23+ the save runs now only if every permission is already held; otherwise
                // the request's result arrives in onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    myPermissionConstantsArrayList = new ArrayList<>();
                    myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_READ_PHONE_STATE);
                    myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_READ_EXTERNAL_STORAGE);
                    myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_WRITE_EXTERNAL_STORAGE);
                    if (PermissionsChecker.checkPermission(SignatureActivity.this, myPermissionConstantsArrayList, REQUEST_CODE_PERMISSION_MULTIPLE)) {
                        getSignatureToSave();
                    }
                } else {
                    getSignatureToSave();
                }

            }
        });

        ImageView ivBackButton = (ImageView) findViewById(R.id.ivBackButton);
        ivBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // One refusal is enough to count as denied, e.g. results {granted, denied, granted} set
        // isDenied to true.
        boolean isDenied = false;
        if (requestCode == REQUEST_CODE_PERMISSION_MULTIPLE) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isDenied = true;
                }
            }
            if (isDenied) {
                // A refusal asks again with the same list, so the save waits until all permissions
                // are granted.
                PermissionsChecker.checkPermission(SignatureActivity.this, myPermissionConstantsArrayList, REQUEST_CODE_PERMISSION_MULTIPLE);
            } else {
                getSignatureToSave();
            }
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void getSignatureToSave() {
        Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();
        // The local write must succeed first, because it sets takenNewSignature, the file the
        // upload sends.
        if (addSignatureToGallery(signatureBitmap)) {
            if (Utility.isNetworkAvailable(SignatureActivity.this)) {
                uploadToAmazon();
            } else {
                Toast.makeText(SignatureActivity.this, getResources().getString(R.string.noNetwork), Toast.LENGTH_SHORT).show();
                MyAlertDialogs alertDialogs = MyAlertDialogs.getInstance();
                alertDialogs.adNotificationAlert(SignatureActivity.this, getResources().getString(R.string.oops), getResources().getString(R.string.noNetwork), false);
            }
        } else {
            Toast.makeText(SignatureActivity.this, getResources().getString(R.string.unableToStoreSign), Toast.LENGTH_SHORT).show();
        }
    }

    private void updateStatus() {
        // The callback runs only when UpdateOrderStatus reads a success reply, so the screen stays
        // open on any failure.
        UpdateOrderStatus updateOrderStatus = new UpdateOrderStatus(SignatureActivity.this, "14", new UpdateApiResponseNotifier() {
            @Override
            public void successResponseNotifier() {
                // The published URL uses the same key as the upload in uploadToAmazon, so both
                // point to the uploaded file.
                MyPubnub.getInstance(SignatureActivity.this).publishOrderStatus(orderdata.getOrderId(), "14", "https://s3-us-west-2.amazonaws.com/example-bucket/signatures/" + newSignatureName);
                MyPubnub.getInstance(SignatureActivity.this).publishOrderStatusOnOrderChannel();
                Utility.clearLastBookingDtls(sessionMgr);
                finish();
                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
            }
        });
        // The signature URL goes to the server as customerSign.
        updateOrderStatus.updateOrderStatusApi("https://s3-us-west-2.amazonaws.com/example-bucket/signatures/" + newSignatureName);
    }

    private void uploadToAmazon() {
        // Success moves on to the status update; an error only shows its message, leaving the
        // screen open so Save can be tapped again.
        amazonS3.uploadFile("example-bucket", "signatures/" + newSignatureName, takenNewSignature, new MyAmazonS3.AmazonS3UploadCallBack() {

            @Override
            public void success(String success) {
                updateStatus();
            }

            @Override
            public void error(String errorMsg) {
                Toast.makeText(SignatureActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        });

    }

    public boolean addSignatureToGallery(Bitmap signature) {
        boolean result = false;
        try {
            // The file name comes from newSignatureName, which onCreate has already set.
            File dir = MyImageHandler.getInstance().getAlbumStorageDir(SignatureActivity.this, "DriverApp/Media/Images/Signatures", true);
            takenNewSignature = new File(dir, newSignatureName);
            saveBitmapToJPG(signature, takenNewSignature);
            // A media scan broadcast makes the new JPEG visible to gallery apps.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(takenNewSignature);
            mediaScanIntent.setData(contentUri);
            SignatureActivity.this.sendBroadcast(mediaScanIntent);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {
        // JPEG has no alpha channel, so the pad bitmap is drawn over an opaque white canvas of the
        // same size; transparent areas then come out white.
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        OutputStream stream = new FileOutputStream(photo);
        // Quality 80 of 100; the stream is closed right after writing.
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        stream.close();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // System back and the on-screen back icon both leave through closeActivity without saving
        // or uploading.
        closeActivity();
    }

    private void closeActivity() {
        SignatureActivity.this.finish();
        SignatureActivity.this.overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }
}
