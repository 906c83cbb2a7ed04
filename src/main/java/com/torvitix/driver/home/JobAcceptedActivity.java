/*
 * Shows the accepted order's store, address, customer and order number, and turns the seek bar
 * into the control that reports arrival at the store. The order and its list position arrive as
 * the extras "appointmentDetails" and "position", and both are passed on unchanged to
 * ReachedStore. UpdateOrderStatus is given status "10" and a callback, then attached to the seek
 * bar; the callback records the arrival in the session and replaces this screen with ReachedStore.
 * Leaving by the back arrow or back key goes through closeActivity with the closing animation.
 */
package com.torvitix.driver.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvitix.driver.R;
import com.torvitix.driver.pojo.Orderdata;
import com.torvitix.driver.utility.SessionManager;

/**
 * An accepted job (status 7): the store to drive to and the customer. Sliding the bar tells the
 * server the driver reached the store (status 10) and opens ReachedStore.
 */
public class JobAcceptedActivity extends Activity {

    private static final String TAG = "JobAcceptedActivity";

    private Orderdata orderdata;
    /**
     * Defaults to 0, which is also what getInt gives when the extra is missing.
     */
    private int position = 0;
    private SessionManager sessionMgr;
    private Typeface openSansRegular;

    private TextView tvTitleJobAcpt, tvStoreNameJobAcpt, tvStoreAdrJobAcpt, tvCstmrNameJobAcpt,
            tvBookingIdJobAcpt, tvSeekBarJobAcpt;
    private ImageView ivBackJobAcpt;
    private SeekBar seekBarJobAcpt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_accepted);

        Bundle bundle = getIntent().getExtras();
        // The views below read orderdata directly, so the extras must be present.
        orderdata = (Orderdata) bundle.getSerializable("appointmentDetails");
        position = bundle.getInt("position");

        sessionMgr = new SessionManager(this);
        openSansRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");

        initializeViews();
    }

    private void initializeViews() {
        // Set RTL layout direction if Arabic is selected
        if (sessionMgr.getSelectedLanguage() != null && sessionMgr.getSelectedLanguage().equals("ar")) {
            // setLayoutDirection exists only from API 17, so older devices keep the default
            // direction even with Arabic selected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
        }

        ivBackJobAcpt = (ImageView) findViewById(R.id.ivBackJobAcpt);
        ivBackJobAcpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });

        tvTitleJobAcpt = (TextView) findViewById(R.id.tvTitleJobAcpt);
        tvTitleJobAcpt.setTypeface(openSansRegular);

        tvStoreNameJobAcpt = (TextView) findViewById(R.id.tvStoreNameJobAcpt);
        tvStoreNameJobAcpt.setTypeface(openSansRegular);
        tvStoreNameJobAcpt.setText(orderdata.getStoreName());

        tvStoreAdrJobAcpt = (TextView) findViewById(R.id.tvStoreAdrJobAcpt);
        tvStoreAdrJobAcpt.setTypeface(openSansRegular);
        tvStoreAdrJobAcpt.setText(orderdata.getStoreaddress());

        tvCstmrNameJobAcpt = (TextView) findViewById(R.id.tvCstmrNameJobAcpt);
        tvCstmrNameJobAcpt.setTypeface(openSansRegular);
        tvCstmrNameJobAcpt.setText(orderdata.getCustomerName());

        tvBookingIdJobAcpt = (TextView) findViewById(R.id.tvBookingIdJobAcpt);
        tvBookingIdJobAcpt.setTypeface(openSansRegular);
        // The label is the localized booking-ID string, a colon and the order sequence number; a
        // sequence id of 1042 ends the text with ": 1042".
        tvBookingIdJobAcpt.setText(getResources().getString(R.string.bookingID) + ": " + orderdata.getOrderseqId());

        tvSeekBarJobAcpt = (TextView) findViewById(R.id.tvSeekBarJobAcpt);
        tvSeekBarJobAcpt.setTypeface(openSansRegular);

        seekBarJobAcpt = (SeekBar) findViewById(R.id.seekBarJobAcpt);
        // The bar runs from 0 to 100, the range the listener set by UpdateOrderStatus receives.
        seekBarJobAcpt.setMax(100);
        new UpdateOrderStatus(this, "10", new UpdateApiResponseNotifier() {
            @Override
            public void successResponseNotifier() {
                Log.d(TAG, "successResponseNotifier: reached store " + orderdata.getOrderId());
                // The arrival is recorded in the session before moving on.
                sessionMgr.setIsArvdAtShop(true);
                Intent intent = new Intent(JobAcceptedActivity.this, ReachedStore.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("appointmentDetails", orderdata);
                bundle.putInt("position", position);
                intent.putExtras(bundle);
                startActivity(intent);
                // finish removes this screen so back from ReachedStore does not return here; the
                // opening animation marks this as a forward step.
                finish();
                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
            }
        }).setSeekBarListener(seekBarJobAcpt);// here 10 for reached store
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }
}
