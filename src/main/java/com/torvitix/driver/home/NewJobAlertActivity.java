/*
 * Lets the driver accept or reject a newly offered order. onCreate reads the NewBookingData from
 * the "new" extra, stores its order id in the session and shows it. Each button then posts a
 * status through UpdateOrderStatus, and the screen closes only from that call's success notifier.
 */
package com.torvitix.driver.home;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torvitix.driver.R;
import com.torvitix.driver.pojo.NewBookingData;
import com.torvitix.driver.utility.SessionManager;
import com.torvitix.driver.utility.Utility;

/**
 * Offers a new booking (extra "new": NewBookingData) to the driver, who accepts (status 7) or
 * rejects (status 8) it.
 */
public class NewJobAlertActivity extends AppCompatActivity {

    private static final String TAG = "NewJobAlertActivity";

    private SessionManager sessionMgr;
    private NewBookingData newBookingData;
    private Typeface openSansRegular;

    private TextView tvTitleNewJob, tvOrderIdNewJob;
    private Button btnAcceptNewJob, btnRejectNewJob;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_job_alert);

        sessionMgr = new SessionManager(this);
        openSansRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");

        Bundle bundle = getIntent().getExtras();
        // The intent must carry the "new" extra. Without extras the bundle is null, and without
        // that key newBookingData is null; either case throws here or on the next line.
        newBookingData = (NewBookingData) bundle.getSerializable("new");
        Log.d(TAG, "onCreate: orderid " + newBookingData.getOrderid());
        // UpdateOrderStatus sends the order id kept in the session.
        sessionMgr.setOrderIdChannel(newBookingData.getOrderid());

        // The order id is stored before the buttons are wired, so it is in the session before
        // either button can start a status update.
        initializeViews();
    }

    private void initializeViews() {
        tvTitleNewJob = (TextView) findViewById(R.id.tvTitleNewJob);
        tvTitleNewJob.setTypeface(openSansRegular);

        tvOrderIdNewJob = (TextView) findViewById(R.id.tvOrderIdNewJob);
        tvOrderIdNewJob.setTypeface(openSansRegular);
        tvOrderIdNewJob.setText(getString(R.string.orderid) + " " + newBookingData.getOrderid());

        btnAcceptNewJob = (Button) findViewById(R.id.btnAcceptNewJob);
        btnAcceptNewJob.setTypeface(openSansRegular);
        btnAcceptNewJob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new UpdateOrderStatus is built on each tap, so tapping again creates a
                // separate request.
                new UpdateOrderStatus(NewJobAlertActivity.this, "7", new UpdateApiResponseNotifier() {
                    @Override
                    public void successResponseNotifier() {
                        // The acceptance time is saved in GMT only after the success notifier
                        // fires for status 7, so an accept that never reaches it records nothing.
                        sessionMgr.setJobAcceptedTime(Utility.getCurrentGmtTime());
                        finish();
                    }
                }).updateOrderStatusApi("");// here 7 for accepted
            }
        });

        btnRejectNewJob = (Button) findViewById(R.id.btnRejectNewJob);
        btnRejectNewJob.setTypeface(openSansRegular);
        btnRejectNewJob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new UpdateOrderStatus(NewJobAlertActivity.this, "8", new UpdateApiResponseNotifier() {
                    @Override
                    public void successResponseNotifier() {
                        // Rejecting saves no time; the screen just closes once status 8 is
                        // confirmed.
                        finish();
                    }
                }).updateOrderStatusApi("");// here 8 for rejected
            }
        });
    }
}
