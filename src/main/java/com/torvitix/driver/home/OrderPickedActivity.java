/*
 * Shows a picked-up order's customer, booking id and delivery address, and turns a slide on the
 * seek bar into the reached-destination update. onCreate reads the Orderdata from the
 * "appointmentDetails" extra. initializeViews then fills the views and hands the seek bar to an
 * UpdateOrderStatus for status 12. When that update succeeds, the same Orderdata is passed on to
 * InvoiceActivity and this screen finishes. The back arrow and the system back key both leave
 * through closeActivity with the reverse animation.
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
 * A picked-up order (status 11) on its way to the customer. Sliding the bar tells the server the
 * driver reached the destination (status 12) and opens the invoice.
 */
public class OrderPickedActivity extends Activity {

    private static final String TAG = "OrderPickedActivity";

    private Orderdata orderdata;
    private SessionManager sessionMgr;
    private Typeface openSansRegular;

    private TextView tvTitleOrderPicked, tvCstmrNameOrderPicked, tvBookingIdOrderPicked,
            tvDeliveryAdrOrderPicked, tvSeekBarOrderPicked;
    private ImageView ivBackOrderPicked;
    private SeekBar seekBarOrderPicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_picked);

        Bundle bundle = getIntent().getExtras();
        // Must be present: the views below read it without a null check.
        orderdata = (Orderdata) bundle.getSerializable("appointmentDetails");

        sessionMgr = new SessionManager(this);
        openSansRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");

        initializeViews();
    }

    private void initializeViews() {
        // Set RTL layout direction if Arabic is selected
        if (sessionMgr.getSelectedLanguage() != null && sessionMgr.getSelectedLanguage().equals("ar")) {
            // Reached only when the stored language is "ar", with null checked first so an unset
            // language skips RTL instead of throwing. setLayoutDirection exists only from API 17,
            // so older devices keep the default direction.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
        }

        ivBackOrderPicked = (ImageView) findViewById(R.id.ivBackOrderPicked);
        ivBackOrderPicked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });

        tvTitleOrderPicked = (TextView) findViewById(R.id.tvTitleOrderPicked);
        tvTitleOrderPicked.setTypeface(openSansRegular);

        tvCstmrNameOrderPicked = (TextView) findViewById(R.id.tvCstmrNameOrderPicked);
        tvCstmrNameOrderPicked.setTypeface(openSansRegular);
        tvCstmrNameOrderPicked.setText(orderdata.getCustomerName());

        tvBookingIdOrderPicked = (TextView) findViewById(R.id.tvBookingIdOrderPicked);
        tvBookingIdOrderPicked.setTypeface(openSansRegular);
        tvBookingIdOrderPicked.setText(getResources().getString(R.string.bookingID) + ": " + orderdata.getOrderseqId());

        tvDeliveryAdrOrderPicked = (TextView) findViewById(R.id.tvDeliveryAdrOrderPicked);
        tvDeliveryAdrOrderPicked.setTypeface(openSansRegular);
        // The second address line is added on its own line only when it has text; for example,
        // address1 "Block 4" with address2 "" shows just "Block 4".
        if (orderdata.getAddress2() != null && !"".equals(orderdata.getAddress2())) {
            tvDeliveryAdrOrderPicked.setText(orderdata.getAddress1() + "\n" + orderdata.getAddress2());
        } else {
            tvDeliveryAdrOrderPicked.setText(orderdata.getAddress1());
        }

        tvSeekBarOrderPicked = (TextView) findViewById(R.id.tvSeekBarOrderPicked);
        tvSeekBarOrderPicked.setTypeface(openSansRegular);

        seekBarOrderPicked = (SeekBar) findViewById(R.id.seekBarOrderPicked);
        // Gives the bar a range of 0 to 100 for the listener installed below.
        seekBarOrderPicked.setMax(100);
        new UpdateOrderStatus(this, "12", new UpdateApiResponseNotifier() {
            @Override
            public void successResponseNotifier() {
                Log.d(TAG, "successResponseNotifier: reached destination " + orderdata.getOrderId());
                Intent intent = new Intent(OrderPickedActivity.this, InvoiceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("appointmentDetails", orderdata);
                // isFromBookings is false because this invoice is opened from the delivery flow,
                // not from the bookings list.
                bundle.putBoolean("isFromBookings", false);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                // Called right after startActivity and finish so the custom open animation
                // replaces the default transition.
                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
            }
        }).setSeekBarListener(seekBarOrderPicked);// here 12 for reached destination
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    private void closeActivity() {
        finish();
        // Runs after finish so the closing animation is used when leaving this screen.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }
}
