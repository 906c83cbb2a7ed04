/*
 * Builds an on-screen invoice for one delivery order passed in through the launching intent,
 * filling the header, the order and delivery times with the elapsed duration, item rows and a
 * charge breakdown. onCreate loads the session and font, then initializeViews binds the views and
 * hands off to setValues, which reads the Orderdata and session values and writes every label.
 * Item and add-on rows are inflated into a container, while the shown total is summed separately
 * from subtotal, delivery, service and tip. Unless opened from booking history, a sign button
 * forwards the same order to SignatureActivity.
 */
package com.torvitix.driver.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torvitix.driver.R;
import com.torvitix.driver.pojo.AddOn;
import com.torvitix.driver.pojo.Menu;
import com.torvitix.driver.pojo.Orderdata;
import com.torvitix.driver.utility.SessionManager;
import com.torvitix.driver.utility.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class InvoiceActivity extends Activity {

    // Declaring TextViews
    private TextView tvTotalTitle, tvTotal, tvDeliveryChargeTitle, tvDeliveryCharge;
    private TextView tvDiscountTitle, tvDiscount, tvSubTotalTitle, tvSubTotal, tvJobId;
    private TextView tvItemTitle, tvPriceTitle, tvDuration, tvDeliveredAt, tvOrderedAt;
    private TextView tvDurationTitle, tvDeliveredAtTitle, tvOrderedAtTitle, tvOrderedByName, tvOrderedbyTitle;
    private TextView tvDeliveredByTitle, tvDeliveredBy, tvStoreAddressTitle, tvStoreName, tvStoreAddress, tvDeliveryAddressTitle,tvDeliveryAddress;
    private TextView tvServiceTitleInvoice, tvServicePriceInvoice, tvPaymentType, tvTipInvoice, tvTipTitleInvoice;

    // Declaring layouts.
    RelativeLayout rlFifthBlockInvoice;

    /**
     * llItemContainerInvoice receives one inflated row per menu item, each followed directly by
     * its add-on rows, in the order they are added.
     */
    private LinearLayout llBackBtnInvoice, llItemContainerInvoice;
    private RelativeLayout rlAbarSignInvoice, rlDeliveryCharge, rlServiceTax,
            rlDiscountCell, rlTip;
    /**
     * Both inflaters come from the same system service; addAdOns fetches subcatInflater again on
     * every call.
     */
    private LayoutInflater catInflater, subcatInflater;

    // declaring pojo class variables.
    Orderdata orderdata;

    // Declaring Session Manager class.
    private SessionManager sessionMgr;

    // Declaring fonts.
    private Typeface openSansRegular;

    // variables to store session info.
    private String deviceId = "", sessionTokenInvoiceAct = "", currentDate = "";
    /**
     * Chooses where the ordered and delivered times come from (the order itself, or the session
     * and the current clock) and whether the sign button is shown.
     */
    private boolean isFrmMyBookingsHistory = false;

    // temporary variable for durations and formatted prices.
    private String temp = "";
    /**
     * Running total, accumulated only in setValues from the formatted subtotal, delivery, service
     * and tip; it starts at zero for each activity instance, so a second call to setValues would
     * add onto the earlier sum.
     */
    double total = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);
        // The launching intent must carry extras with the boolean "isFromBookings" and a
        // serializable Orderdata under "appointmentDetails"; a missing boolean reads as false.
        Bundle bundle = getIntent().getExtras();
        isFrmMyBookingsHistory = bundle.getBoolean("isFromBookings");
        orderdata = (Orderdata) bundle.getSerializable("appointmentDetails");
        Log.d("orderData", "onCreate:" + new Gson().toJson(orderdata));
        // The font must be loaded before initializeViews, because that call reaches setValues and
        // addCategoryItem, which apply it to each inflated row.
        openSansRegular = Typeface.createFromAsset(getAssets(),
                "fonts/OpenSans-Regular.ttf");
        // The session manager must exist before initializeViews, which reads the language, driver
        // name and job accepted time through it.
        sessionMgr = new SessionManager(this);
        sessionTokenInvoiceAct = sessionMgr.getSessionToken();
        deviceId = sessionMgr.getDeviceId();
        // code to initialize all the views in the UI as well as in click
        // listener class.
        initializeViews();

        // code to add typeface.
        addTypeface();

    }

    // function to initialize all the views in the UI.
    private void initializeViews() {
        // Right-to-left layout is applied only for the "ar" language code, and only on API 17 and
        // above, where setLayoutDirection is available.
        if (sessionMgr.getSelectedLanguage() != null && sessionMgr.getSelectedLanguage().equals("ar")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
        }

        tvJobId = (TextView) findViewById(R.id.tvJobIdInvoice);
        tvPaymentType = (TextView) findViewById(R.id.tvPaymentType);
        tvOrderedbyTitle = (TextView) findViewById(R.id.tvOrderedByTitle);
        tvOrderedByName = (TextView) findViewById(R.id.tvOrderedByName);
        tvDeliveredByTitle = (TextView) findViewById(R.id.tvDeliverdByTitle);
        tvDeliveredBy = (TextView) findViewById(R.id.tvDeliveredByName);
        tvStoreAddressTitle = (TextView) findViewById(R.id.tvStoreAddressTitle);
        tvStoreName = (TextView) findViewById(R.id.tvStoreNameInvoice);
        tvStoreAddress = (TextView) findViewById(R.id.tvStoreAddressInvoice);
        tvDeliveryAddressTitle = (TextView) findViewById(R.id.tvDeliveryAddressTitle);
        tvDeliveryAddress = (TextView) findViewById(R.id.tvDeliveryAddressInvoice);
        tvOrderedAtTitle = (TextView) findViewById(R.id.tvOrderedAtTitleInvoice);
        tvDeliveredAtTitle = (TextView) findViewById(R.id.tvDeliverdAtTitleInvoice);
        tvDurationTitle = (TextView) findViewById(R.id.tvDurationTitleInvoice);
        tvOrderedAt = (TextView) findViewById(R.id.tvOrderedAtInvoice);
        tvDeliveredAt = (TextView) findViewById(R.id.tvDeliverdAtInvoice);
        tvDuration = (TextView) findViewById(R.id.tvDurationInvoice);
        tvItemTitle = (TextView) findViewById(R.id.tvItemTitleInvoice);
        tvPriceTitle = (TextView) findViewById(R.id.tvPriceTitleInvoice);
        tvSubTotalTitle = (TextView) findViewById(R.id.tvSubTotalTextInvoice);
        tvSubTotal = (TextView) findViewById(R.id.tvSubTotalPriceInvoice);
        tvServiceTitleInvoice = (TextView) findViewById(R.id.tvServiceTitleInvoice);
        tvServicePriceInvoice = (TextView) findViewById(R.id.tvServicePriceInvoice);
        rlDeliveryCharge = (RelativeLayout) findViewById(R.id.rlDeliveryCharge);
        tvDeliveryChargeTitle = (TextView) findViewById(R.id.tvDeliveryChargeTextInvoice);
        tvDeliveryCharge = (TextView) findViewById(R.id.tvDeliveryCgargePriceInvoice);
        tvTipTitleInvoice = (TextView) findViewById(R.id.tvTipTitleInvoice);
        tvTipInvoice = (TextView) findViewById(R.id.tvTipInvoice);
        tvDiscountTitle = (TextView) findViewById(R.id.tvDiscountTextInvoice);
        tvDiscount = (TextView) findViewById(R.id.tvDiscountPriceInvoice);
        tvTotalTitle = (TextView) findViewById(R.id.tvTotoalTitleInvoice);
        tvTotal = (TextView) findViewById(R.id.tvTotalPriceInvoice);
        rlTip = (RelativeLayout) findViewById(R.id.rlTip);
        llBackBtnInvoice = (LinearLayout) findViewById(R.id.llBackBtnInvoice);
        rlAbarSignInvoice = (RelativeLayout) findViewById(R.id.rlAbarSignInvoice);
        rlServiceTax = (RelativeLayout) findViewById(R.id.rlServiceTax);
        rlDiscountCell = (RelativeLayout) findViewById(R.id.rlDiscountCell);
        rlFifthBlockInvoice = (RelativeLayout) findViewById(R.id.rlFifthBlockInvoice);
        llItemContainerInvoice = (LinearLayout) findViewById(R.id.llItemContainerInvoice);

        llBackBtnInvoice.setVisibility(View.VISIBLE);
        // Orders opened from booking history hide the sign row, so they cannot be sent to the
        // signature screen from here.
        if (isFrmMyBookingsHistory) {
            rlAbarSignInvoice.setVisibility(View.GONE);
        } else {
            rlAbarSignInvoice.setVisibility(View.VISIBLE);
        }
        llBackBtnInvoice.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                finish();
                // Same finish-and-transition pair as closeActivity, so the on-screen back button
                // and the hardware back key leave the screen alike.
                overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);
            }

        });

        rlAbarSignInvoice.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The signature screen gets the same Orderdata under the same "appointmentDetails"
                // key this activity read it from.
                Intent signIntent = new Intent(InvoiceActivity.this, SignatureActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("appointmentDetails", orderdata);
                signIntent.putExtras(bundle);
                // The session records that a signature was taken and stores the literal status
                // "14" before leaving, so later screens read these values from the session.
                sessionMgr.setIsSignatureTaken(true);
                sessionMgr.setDriverStatusOnBooking("14");
                // Finishing before starting the next screen drops this invoice from the back
                // stack, so backing out of SignatureActivity does not return here.
                finish();
                startActivity(signIntent);
                overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
            }
        });

        // The inflaters must be ready before setValues runs below, since addCategoryItem inflates
        // with catInflater.
        catInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        subcatInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // setting values to views.
        setValues();

    }

    // function to add the typeface.
    private void addTypeface() {
        // Built from the fields, so addTypeface must run after initializeViews has found the
        // views; the two tip views are not in this array and keep the layout's typeface.
        TextView[] font_textviews = {tvTotalTitle, tvTotal, tvDeliveryCharge,
                tvDeliveryChargeTitle, tvDiscount, tvDiscountTitle, tvSubTotal, tvSubTotalTitle,
                tvPriceTitle, tvItemTitle, tvDuration, tvDeliveredAt,
                tvOrderedAt, tvDurationTitle, tvDeliveredAtTitle, tvOrderedAtTitle, tvJobId,
                tvOrderedbyTitle, tvOrderedByName, tvDeliveredByTitle, tvDeliveredBy, tvStoreAddressTitle,
                tvStoreName, tvStoreAddress, tvDeliveryAddressTitle, tvDeliveryAddress, tvServiceTitleInvoice,
                tvServicePriceInvoice, tvPaymentType};
        for (TextView txtV : font_textviews) {
            txtV.setTypeface(openSansRegular);
        }
    }

    // Overridden function of the class.
    @Override
    protected void onResume() {
        super.onResume();
    }

    /*
        This Method validates all the Input information that is retrieved from the prefs
         file and reports if
        any parameter is wrong or empty is found.
    */
    private boolean isValuesFetched() {
        boolean isAllOk = true;

        if (deviceId != null && !"".equals(deviceId)) {
            if (sessionTokenInvoiceAct != null && !"".equals(sessionTokenInvoiceAct)) {
                if (currentDate == null || "".equals(currentDate)) {
                    // Displaying message for currentDate not found
                    Toast.makeText(this, R.string.NoRegIdMsg, Toast.LENGTH_LONG).show();
                    Utility.printLog("InvoiceAct isValuesFetched not found currentDate: " + currentDate);
                    isAllOk = false;
                }
            } else {
                // Logging session token not found
                Utility.printLog("InvoiceAct isValuesFetched not found DeviceId: " + deviceId);
                isAllOk = false;
            }
        } else {
            // Logging deviceId not found
            deviceId = "";
            Utility.printLog("InvoiceAct isValuesFetched not found DeviceId: " + deviceId);
            isAllOk = false;
        }
        return isAllOk;
    }

    // function to set values to UI screen's components.
    private void setValues() {
        // The booking id label is the localized "bookingID" string, a colon and the order sequence
        // id.
        tvJobId.setText(getResources().getString(R.string.bookingID) + ": "
                + orderdata.getOrderseqId());

        // Only payment type 1 shows the card label; every other value, including 0, shows cash.
        if (1 == orderdata.getPaymentType()) {
            tvPaymentType.setText(getResources().getString(R.string.card));
        } else {
            tvPaymentType.setText(getResources().getString(R.string.cash));
        }
        tvOrderedByName.setText(orderdata.getCustomerName());
        tvDeliveredBy.setText(sessionMgr.getDriverFirstName());
        tvStoreName.setText(orderdata.getStoreName());
        tvStoreAddress.setText(orderdata.getStoreaddress());

        // With a non-empty first address line, the second line follows on a new line; otherwise
        // the first line is set as is, empty or null.
        if (orderdata.getAddress1() != null
                && !"".equals(orderdata.getAddress1())) {
            tvDeliveryAddress.setText(orderdata.getAddress1()
                    + "\n" + orderdata.getAddress2());
        } else {
            tvDeliveryAddress.setText(orderdata.getAddress1());
        }

        // History orders take both times from the order's own timestamps; a live order takes the
        // ordered time from the session's job accepted time and the delivered time from the
        // current GMT clock.
        if (isFrmMyBookingsHistory) {
            // Timestamps are split on the space, and the time part on ":". Hours above 12 lose 12
            // and get PM, so "14:05:00" shows "2:05 PM". Hours 1 to 12 keep their original text,
            // with PM at noon, so "12:10" shows "12:10 PM", and AM before it, so "09:40" shows "09:40 AM".
            // Midnight shows as 12 AM, so "00:05" shows "12:05 AM".
            if (!"".equals(orderdata.getStartedDate().trim())) {
                // Expects a "date time" string with one space and a colon-separated time, as in
                // "2:05" style parsing below; a value without a space would make dateTime[1] fail.
                String[] dateTime = orderdata.getStartedDate().trim().split(" ");
                String[] time = dateTime[1].split(":");
                int hr = Integer.parseInt(time[0]);
                if (hr > 12) {
                    tvOrderedAt.setText(String.valueOf(hr - 12) + ":" + time[1] + " PM");
                } else {
                    tvOrderedAt.setText((hr == 0 ? "12" : time[0]) + ":" + time[1] + (hr == 12 ? " PM" : " AM"));
                }
            }
            // Delivered time is shown only when the delivered date is non-empty, using the same
            // hour conversion as the ordered time.
            if (!"".equals(orderdata.getDeliveredDate())) {
                String[] dateTime1 = orderdata.getDeliveredDate().trim().split(" ");
                String[] time1 = dateTime1[1].split(":");
                int hr1 = Integer.parseInt(time1[0]);

                if (hr1 > 12) {
                    tvDeliveredAt.setText(String.valueOf(hr1 - 12) + ":" + time1[1] + " PM");

                } else {
                    tvDeliveredAt.setText((hr1 == 0 ? "12" : time1[0]) + ":" + time1[1] + (hr1 == 12 ? " PM" : " AM"));
                }
            }
            // Duration runs from the order's start timestamp to its delivered timestamp, both
            // trimmed.
            temp = calculateTimeDifference(
                    orderdata.getStartedDate().trim(), orderdata.getDeliveredDate().trim());
        } else {
            // Parsing is wrapped in a try, so a malformed accepted time only logs and leaves the
            // ordered time label unchanged.
            if (sessionMgr.getJobAcceptedTime() != null && !"".equals(sessionMgr.getJobAcceptedTime().trim())) {
                try {
                    String[] time = sessionMgr.getJobAcceptedTime().split(" ")[1].split(":");
                    int hr = Integer.parseInt(time[0]);
                    if (hr > 12) {
                        tvOrderedAt.setText(String.valueOf(hr - 12) + ":" + time[1] + " PM");
                    } else {
                        tvOrderedAt.setText((hr == 0 ? "12" : time[0]) + ":" + time[1] + (hr == 12 ? " PM" : " AM"));
                    }
                } catch (Exception e) {
                    Log.d("DeviceChanged", "setValues: " + e);
                }
            }
            // For a live order, delivery is taken as now, read from Utility's current GMT time.
            if (!"".equals(Utility.getCurrentGmtTime())) {
                String[] dateTime1 = Utility.getCurrentGmtTime().trim().split(" ");
                String[] time1 = dateTime1[1].split(":");
                int hr1 = Integer.parseInt(time1[0]);

                if (hr1 > 12) {
                    tvDeliveredAt.setText(String.valueOf(hr1 - 12) + ":" + time1[1] + " PM");

                } else {
                    tvDeliveredAt.setText((hr1 == 0 ? "12" : time1[0]) + ":" + time1[1] + (hr1 == 12 ? " PM" : " AM"));
                }
            }
            // Duration for a live order runs from the session's job accepted time to the current
            // GMT time.
            temp = calculateTimeDifference(sessionMgr.getJobAcceptedTime().trim(), Utility.getCurrentGmtTime().trim());
        }

        Log.i("InvoiceAct", "getAppointmentDetailsHandler temp: " + temp);
        // The duration is written here, before temp is reused for prices below.
        tvDuration.setText(temp);

        Log.d("Dispatch", "setValues: " + orderdata.getDispatch());
        // Non-dispatch orders list each menu item with its add-ons; dispatch orders (value 1) hide
        // the item block and show only amounts.
        if (orderdata.getDispatch() != 1) {
            if (orderdata.getMenu() != null && orderdata.getMenu().size() > 0) {
                for (int i = 0; i < orderdata.getMenu().size(); i++) {
                    addCategoryItem(orderdata.getMenu().get(i));
                }
            }
        } else {
            rlFifthBlockInvoice.setVisibility(View.GONE);
            // Subtotal is accepted only when it is non-null, non-empty and not the text "NaN";
            // otherwise both subtotal and total read SAR 0.00.
            if (orderdata.getSubtotal_amount() != null && !orderdata.getSubtotal_amount().equals("") && !orderdata.getSubtotal_amount().equals("NaN")) {
                temp = Utility.getFormattedPrice(orderdata.getSubtotal_amount());
                tvSubTotal.setText("SAR " + temp);
                tvTotal.setText("SAR " + temp);
            } else {
                tvSubTotal.setText("SAR 0.00");
                tvTotal.setText("SAR 0.00");
            }

            if (orderdata.getDeliverycharge() != null && !orderdata.getDeliverycharge().equals("") && !orderdata.getDeliverycharge().equals("NaN")) {
                temp = Utility.getFormattedPrice(orderdata.getDeliverycharge());
                tvDeliveryCharge.setText("SAR " + temp);
            } else {
                rlDeliveryCharge.setVisibility(View.GONE);
            }
            // A free-delivery flag of "1" forces the delivery row visible at SAR 0.00, even when
            // no charge was given.
            if (orderdata.getFreeDeliveryflag() !=null && orderdata.getFreeDeliveryflag().equals("1")) {
                rlDeliveryCharge.setVisibility(View.VISIBLE);
                tvDeliveryCharge.setText("SAR 0.00");
            }

            if (orderdata.getTotal_amount() != null && !orderdata.getTotal_amount().equals("") && !orderdata.getTotal_amount().equals("NaN")) {
                temp = Utility.getFormattedPrice(orderdata.getTotal_amount());
                tvTotal.setText("SAR " + temp);
            }
        }

        // Runs for every order, so the subtotal, delivery row and total set in the dispatch branch
        // are written again here; the formatted subtotal text is parsed back into a double, so it
        // must be numeric.
        temp = Utility.getFormattedPrice(orderdata.getSubtotal_amount());
        tvSubTotal.setText("SAR " + temp);
        total = total + Double.parseDouble(temp);

        // With free delivery the row shows SAR 0.00 and nothing is added to the total.
        if (orderdata.getFreeDeliveryflag() != null && orderdata.getFreeDeliveryflag().equals("1")) {
            rlDeliveryCharge.setVisibility(View.VISIBLE);
            tvDeliveryCharge.setText("SAR 0.00");
        } else {
            if (orderdata.getDeliverycharge() != null && !"".equals(orderdata.getDeliverycharge()) && !"NaN".equals(orderdata.getDeliverycharge())) {
                // Zero is detected by comparing the text against four spellings, so only "0",
                // "0.00", "0.0" and "00" hide the row; any other text is formatted, shown and
                // added.
                if (orderdata.getDeliverycharge().equals("0") || orderdata.getDeliverycharge().equals("0.00") || orderdata.getDeliverycharge().equals("0.0") || orderdata.getDeliverycharge().equals("00")) {
                    rlDeliveryCharge.setVisibility(View.GONE);
                } else {
                    temp = Utility.getFormattedPrice(orderdata.getDeliverycharge());
                    tvDeliveryCharge.setText("SAR " + temp);
                    total = total + Double.parseDouble(temp);
                }
            } else {
                rlDeliveryCharge.setVisibility(View.GONE);
            }
        }

        // Service charge follows the same rule as delivery: missing, empty or one of the four zero
        // spellings hides the row, anything else is shown and added to the total.
        if (orderdata.getServicecharge() != null && !"".equals(orderdata.getServicecharge())) {
            if (orderdata.getServicecharge().equals("0") || orderdata.getServicecharge().equals("0.00") || orderdata.getServicecharge().equals("0.0") || orderdata.getServicecharge().equals("00")) {
                rlServiceTax.setVisibility(View.GONE);
            } else {
                temp = Utility.getFormattedPrice(orderdata.getServicecharge());
                tvServicePriceInvoice.setText("SAR " + temp);
                total = total + Double.parseDouble(temp);
            }
        } else {
            rlServiceTax.setVisibility(View.GONE);
        }


        // Tip uses the same zero and empty rules, hiding its row or adding the formatted amount to
        // the total.
        if (orderdata.getTip_amount() != null && !"".equals(orderdata.getTip_amount())) {
            if (orderdata.getTip_amount().equals("0") || orderdata.getTip_amount().equals("0.00") || orderdata.getTip_amount().equals("0.0") || orderdata.getTip_amount().equals("00")) {
                rlTip.setVisibility(View.GONE);
            } else {
                temp = Utility.getFormattedPrice(orderdata.getTip_amount());
                tvTipInvoice.setText("SAR " + temp);
                total = total + Double.parseDouble(temp);
            }
        } else {
            rlTip.setVisibility(View.GONE);
        }

        // Item rows never add to this sum; for example, subtotal 50, delivery 10, service "0" and
        // tip 5 hide the service row and give 50 + 10 + 5 = 65 before formatting.
        tvTotal.setText("SAR " + Utility.getFormattedPrice(String.valueOf(total)));
    }

    /**
     * Adds one row for a menu item, showing quantity times unit price, then one row per add-on, so
     * add-ons always sit directly under their item.
     */
    private void addCategoryItem(Menu catDtls) {

        // Inflated with no parent and added to the item container at the end of this method.
        View catCell = catInflater.inflate(R.layout.activity_invoice_item_cell, null);

        TextView tvCatNameInvoice = (TextView) catCell
                .findViewById(R.id.tvItemNameInvoice);
        tvCatNameInvoice.setTypeface(openSansRegular);

        TextView tvCatPriceInvoice = (TextView) catCell
                .findViewById(R.id.tvItemPriceInvoice);
        tvCatPriceInvoice.setTypeface(openSansRegular);

        // The unit price is formatted first, and that formatted text is parsed again below for the
        // row total.
        temp = Utility.getFormattedPrice(catDtls.getPortionPrice().trim());
        int portionQty = 0;
        // A null or empty quantity counts as 1; any other text must parse as an integer.
        if (catDtls.getPortionQuantity() != null && !"".equals(catDtls.getPortionQuantity())) {
            portionQty = Integer.parseInt(catDtls.getPortionQuantity());
        } else {
            portionQty = 1;
        }

        // The portion title is appended in brackets only when it is non-empty and differs from the
        // item name; for example, "Burger", quantity 2 and portion "Large" with a formatted price
        // of 12.50 show "Burger 2x12.50 (Large)".
        if (catDtls.getPortionTitle() != null) {
            if (!"".equals(catDtls.getPortionTitle().trim())
                    && !catDtls.getItemName().trim().equals(catDtls.getPortionTitle().trim())) {
                tvCatNameInvoice.setText(catDtls.getItemName() + " " + portionQty
                        + "x" + temp + " (" + catDtls.getPortionTitle() + ")");
            } else {
                tvCatNameInvoice.setText(catDtls.getItemName() + " " + portionQty
                        + "x" + temp);
            }
        } else {
            tvCatNameInvoice.setText(catDtls.getItemName() + " " + portionQty
                    + "x" + temp);
        }
        // Row price is quantity times the formatted unit price, so 2 × 12.50 gives 25.0 before
        // formatting.
        temp = String.valueOf(portionQty * (Double.parseDouble(temp)));
        temp = Utility.getFormattedPrice(temp);
        tvCatPriceInvoice.setText("SAR " + temp);
        llItemContainerInvoice.addView(catCell);

        // Each add-on gets the item's quantity, so its price is multiplied by how many of the item
        // were ordered; the add-on list must be non-null.
        for (int j = 0; j < catDtls.getAddOns().size(); j++) {
            addAdOns(catDtls.getAddOns().get(j), portionQty);
        }

    }

    /**
     * Builds an add-on row from the same cell layout as an item row, with both texts in a darker
     * grey to set it apart from its item.
     */
    private void addAdOns(AddOn subcatDtls, int portionQty) {
        subcatInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View subcatCell = subcatInflater.inflate(
                R.layout.activity_invoice_item_cell, null);

        TextView tvsubCatNameInvoice = (TextView) subcatCell
                .findViewById(R.id.tvItemNameInvoice);
        tvsubCatNameInvoice.setTypeface(openSansRegular);
        tvsubCatNameInvoice.setTextColor(getResources().getColor(
                R.color.caldroid_darker_gray));

        TextView tvsubCatPriceInvoice = (TextView) subcatCell
                .findViewById(R.id.tvItemPriceInvoice);
        tvsubCatPriceInvoice.setTypeface(openSansRegular);
        tvsubCatPriceInvoice.setTextColor(getResources().getColor(
                R.color.caldroid_darker_gray));

        temp = Utility.getFormattedPrice(subcatDtls.getPrice());
        // The name text is the add-on title, the quantity, "x" and the formatted unit price,
        // joined with no separators.
        tvsubCatNameInvoice.setText(subcatDtls.getTitle() + portionQty + "x" + temp);
        // As with items, the row price is the item quantity times the formatted add-on price.
        temp = String.valueOf(portionQty * (Double.parseDouble(temp)));
        temp = Utility.getFormattedPrice(temp);
        tvsubCatPriceInvoice.setText("SAR " + temp);
        llItemContainerInvoice.addView(subcatCell);
    }

    /**
     * Returns the elapsed time between two "yyyy-MM-dd HH:mm:ss" timestamps as text from
     * Utility.getDurationString, or an empty string if either fails to parse.
     */
    private String calculateTimeDifference(String apt_Date_time,
                                           String dlvry_date_time) {
        // The US locale keeps digit parsing independent of the device language, which can be
        // Arabic here.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.US);
        String duration = "";
        try {
            Date dAppDate = simpleDateFormat.parse(apt_Date_time);
            Date dCurrDate = simpleDateFormat.parse(dlvry_date_time);

            // The end time minus the start time; if delivery is earlier than start, the result is
            // negative.
            long timeDiffInMilli = dCurrDate.getTime() - dAppDate.getTime();
            Utility
                    .printLog("InvoiceAct calculateTimeDifference timeDiffInMilli "
                            + timeDiffInMilli);
            // Milliseconds are cut to whole seconds before formatting, so a start of 10:00:00 and
            // an end of 10:25:30 on the same day give 1,530,000 ms and 1530 seconds.
            int seconds = (int) (timeDiffInMilli / 1000);
            duration = Utility.getDurationString(seconds);
            Utility.printLog("InvoiceAct calculateTimeDifference duration " + duration);
        } catch (ParseException e) {
            // On a parse failure the stack trace is printed and duration stays empty, so the
            // duration label shows nothing.
            e.printStackTrace();

        }
        return duration;
    }


    @Override
    public void onBackPressed() {
        // Hardware back goes through closeActivity, so it uses the same transition as the
        // on-screen back button.
        closeActivity();
    }

    private void closeActivity() {
        // Closing this activity.
        InvoiceActivity.this.finish();
        //Applying transition.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }
}
