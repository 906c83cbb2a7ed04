/*
 * Shows one delivery order to a driver who has reached the store, lets the driver edit item
 * quantities and prices, and ends with a slide gesture that marks the order as picked up. The
 * order arrives as the serializable "appointmentDetails" extra; its menu list is the shared model
 * that every item and add-on row, the running subtotal and the edit request read and write. The
 * editfromdriver field drives the screen: "0" keeps rows read-only, "2" makes them editable after
 * Edit is tapped, and "1" marks a saved edit that still needs the customer's approval before the
 * slider proceeds. A broadcast receiver, registered only between onResume and onPause, reacts to
 * cancellation, unassignment, approval and chat pushes. A one-second timer shows the time spent
 * since arrival and saves its progress in the session when paused.
 */
package com.torvitix.driver.home;

import android.animation.Animator;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torvitix.driver.R;
import com.torvitix.driver.pojo.AddOn;
import com.torvitix.driver.pojo.AppointmentDetails;
import com.torvitix.driver.pojo.Menu;
import com.torvitix.driver.pojo.Orderdata;
import com.torvitix.driver.utility.MyAlertDialogs;
import com.torvitix.driver.utility.MyProgressDialog;
import com.torvitix.driver.utility.OkHttp3Connection;
import com.torvitix.driver.utility.ServiceUrls;
import com.torvitix.driver.utility.SessionManager;
import com.torvitix.driver.utility.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that builds the order and invoice views, keeps the menu model in step with user edits,
 * and hands off to OrderPickedActivity once the status update succeeds.
 */
public class ReachedStore extends Activity {
    LinearLayout llSixthBlockInvoice;
    /**
     * Index of this order inside the data list that getDriverStatusHandler receives, so a
     * refreshed response can replace orderdata with the same entry.
     */
    int position = 0;
    private static final String TAG = "ReachedStore";
    private SeekBar seekBarChargeCustomer;
    private Activity mActivity;
    private TextView tvAbarTitleArvdAtShop, tvCstmrNameArvdAtShop, tvJobIdArvdAtShop, tvItemTitleArvdAtShop, tvQuantity, tvPriceTitleArvdAtShop,
            tvTotalTitleArvdAtShop, tvTotalPriceArvdAtShop, tvNotes, tvChargeCustomer, tvTimerArvdAtShop, tvSubTotalTitle, tvSubTotal, tvServicePriceInvoice, tvTotal,
            tvTotalTitle, tvDeliveryChargeTitle, tvDeliveryCharge, tvTipInvoice, tvTipTitleInvoice, tvDiscountTitle, tvDiscount, tvServiceTitleInvoice;
    private Orderdata orderdata;
    private RelativeLayout rlAbarCancelArvdAShop, rlSvChildArvdAtShop, rlServiceTax, rlDeliveryCharge, rlTip;
    private Typeface openSansRegular;
    private LinearLayout llCatList;
    private InputMethodManager inputMethodManager;
    private SessionManager sessionMgr;
    private ImageView ivCallArvdAtShop;
    private Intent dialIntent;
    private MyAlertDialogs myAlertDialogs;
    private IntentFilter filter;
    private BroadcastReceiver receiver;
    /**
     * Latest subtotal from calculateTotal: every portion quantity times its unit price plus add-on
     * prices.
     */
    private double total = 0;
    private String timeAtActPausedArvdAtShop = "";
    /**
     * Seconds shown by the timer; restored from the session in onResume and raised by one on each
     * tick.
     */
    private int timeConsumedShopToDeliver = 0;
    /**
     * Cleared in onPause so the running timer loop stops on its next tick and saves its progress.
     */
    private boolean isToRunTimerArvdAtShop = true;
    /**
     * Run counter for timerArvdAtShop; only the loop whose captured number matches the current
     * value keeps ticking.
     */
    private int timerRunArvdAtShop = 0;
    private boolean isToDeltItem = false;
    private String temp = "";
    Animator animHide = null;
    NotificationManager notificationManager;
    TextView tvMsgCount, tvNoProducts, tvStoreNameJobAcpt, tvStoreAdrJobAcpt, tvEditSave;
    ImageView ivMsg;
    View vmsgcall;
    int msgCount = 0;
    int cx;
    int cy;
    /**
     * True once the driver has started or saved an edit; the slider then refuses to proceed until
     * the customer approves.
     */
    private boolean isEditedOrder = false;
    //Create ringtone object
    Ringtone ringtone;
    private LayoutInflater inflater;
    float finalRadius;

    RelativeLayout rlItemDetails;

    /**
     * Reads the order and its list position from the extras, then prepares the receiver,
     * notification sound and views. The receiver is only created here; onResume registers it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reached_store);
        // Both extras are required: a missing bundle or order would fail at the first access to
        // orderdata.
        Bundle bundle = getIntent().getExtras();
        orderdata = (Orderdata) bundle.getSerializable("appointmentDetails");
        position = bundle.getInt("position");
        openSansRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        myAlertDialogs = MyAlertDialogs.getInstance();
        mActivity = this;
        sessionMgr = new SessionManager(this);
        filter = new IntentFilter();
        filter.addAction("com.jaiecom.driver.customercancel");
        filter.addAction("com.jaiecom.driver.message");
        // Dispatches on the integer "action" extra; any other value, including the default 0, is
        // ignored.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int action = intent.getIntExtra("action", 0);
                if (23 == action) {
                    // Customer Cancelled his order
                    String payload = getString(R.string.customerCancelMsg);
                    myAlertDialogs.adFinishCrntActivity(ReachedStore.this,
                            getResources().getString(R.string.messagetitle), payload);
                } else if (25 == action) {
                    // Order Unassigned to this driver
                    String payload = getString(R.string.orderunassignmsg);
                    myAlertDialogs.adFinishCrntActivity(ReachedStore.this,
                            getResources().getString(R.string.messagetitle), payload);
                } else if (27 == action) {
                    // message from customer
                    msgCount++;
                    tvMsgCount.setText("" + msgCount);
                    ringtone.play();
                } else if (26 == action) {
                    // Marks the edit as approved in the model so the next slide past the threshold
                    // calls updateOrderStatus instead of showing the approval prompt.
                    orderdata.setEditapprove("1");
                    ringtone.play();
                    MyAlertDialogs.adSimpleMsg(ReachedStore.this, getString(R.string.approvedByCustomer));
                }
            }
        };
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Default notification sound, played for chat messages and customer approvals.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
        initializeViews();
    }

    /**
     * Looks up the views, wires their listeners and fills them from orderdata; setValuesToViews
     * must run before initSeekBar so the texts exist when the slider is first used.
     */
    private void initializeViews() {
        // Set RTL layout direction if Arabic is selected
        if (sessionMgr.getSelectedLanguage() != null && sessionMgr.getSelectedLanguage().equals("ar")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
        }

        // Cancel in the action bar opens the abort dialog for this order's sequence id, customer
        // name and order time.
        rlAbarCancelArvdAShop = (RelativeLayout) findViewById(R.id.rlAbarCancelArvdAShop);
        rlAbarCancelArvdAShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AbortOrderADAndApi abortOrderADAndApi = new AbortOrderADAndApi(ReachedStore.this, orderdata.getOrderseqId(),
                        orderdata.getCustomerName(), orderdata.getOrder_datetime());
                abortOrderADAndApi.showAlertDialogCancelApt();
            }
        });
        tvAbarTitleArvdAtShop = (TextView) findViewById(R.id.tvAbarTitleArvdAtShop);
        tvAbarTitleArvdAtShop.setTypeface(openSansRegular);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        rlSvChildArvdAtShop = (RelativeLayout) findViewById(R.id.rlSvChildArvdAtShop);
        // A tap on the scroll content hides the keyboard by clearing focus; that focus loss also
        // makes the price fields format their value and detach their watcher.
        rlSvChildArvdAtShop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only down, up and move events are consumed
                boolean handled = true;
                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:

                        break;

                    case MotionEvent.ACTION_UP:
                        // getCurrentFocus can be null when nothing holds focus, so the keyboard is
                        // only hidden when a focused view exists.
                        if(mActivity.getCurrentFocus()!=null){
                            View view = mActivity.getCurrentFocus();
                            view.clearFocus();
                            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken
                                    (), 0);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }

        });
        tvCstmrNameArvdAtShop = (TextView) findViewById(R.id.tvCstmrNameArvdAtShop);
        tvCstmrNameArvdAtShop.setTypeface(openSansRegular);
        tvJobIdArvdAtShop = (TextView) findViewById(R.id.tvJobIdArvdAtShop);
        tvJobIdArvdAtShop.setTypeface(openSansRegular);
        tvTimerArvdAtShop = (TextView) findViewById(R.id.tvTimerArvdAtShop);
        tvTimerArvdAtShop.setTypeface(openSansRegular);
        tvItemTitleArvdAtShop = (TextView) findViewById(R.id.tvItemTitleArvdAtShop);
        tvItemTitleArvdAtShop.setTypeface(openSansRegular);
        tvQuantity = (TextView) findViewById(R.id.tvQuantity);
        tvQuantity.setTypeface(openSansRegular);
        tvPriceTitleArvdAtShop = (TextView) findViewById(R.id.tvPriceTitleArvdAtShop);
        tvPriceTitleArvdAtShop.setTypeface(openSansRegular);
        tvTotalTitleArvdAtShop = (TextView) findViewById(R.id.tvTotalTitleArvdAtShop);
        tvTotalTitleArvdAtShop.setTypeface(openSansRegular);
        tvTotalPriceArvdAtShop = (TextView) findViewById(R.id.tvTotalPriceArvdAtShop);
        tvTotalPriceArvdAtShop.setTypeface(openSansRegular);
        ivCallArvdAtShop = (ImageView) findViewById(R.id.ivCallArvdAtShop);
        // ACTION_DIAL opens the dialer with the customer's number filled in; no call is placed
        // without the driver's action.
        ivCallArvdAtShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + orderdata.getPhone()));
                startActivity(dialIntent);
            }
        });
        tvNotes = (TextView) findViewById(R.id.tvNotes);
        tvNotes.setTypeface(openSansRegular);
        tvChargeCustomer = (TextView) findViewById(R.id.tvChargeCustomer);
        tvChargeCustomer.setTypeface(openSansRegular);
        llCatList = (LinearLayout) findViewById(R.id.llMainItemsListArvdAtShop);
        rlItemDetails = (RelativeLayout) findViewById(R.id.rlItemDetails);
        llSixthBlockInvoice = (LinearLayout) findViewById(R.id.llSixthBlockInvoice);
        tvSubTotalTitle = (TextView) findViewById(R.id.tvSubTotalTextInvoice);
        tvSubTotal = (TextView) findViewById(R.id.tvSubTotalPriceInvoice);
        rlServiceTax = (RelativeLayout) findViewById(R.id.rlServiceTax);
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
        tvStoreNameJobAcpt = (TextView) findViewById(R.id.tvStoreNameJobAcpt);
        tvStoreAdrJobAcpt = (TextView) findViewById(R.id.tvStoreAdrJobAcpt);
        tvNoProducts = (TextView) findViewById(R.id.tvNoProducts);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        tvMsgCount = (TextView) findViewById(R.id.tvMsgCount);
        ivMsg = (ImageView) findViewById(R.id.ivMsg);
        vmsgcall = findViewById(R.id.vmsgcall);
        // Opening the chat resets the unread badge that the receiver increments for chat pushes.
        ivMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                msgCount = 0;
                tvMsgCount.setText("");
                startActivity(new Intent(ReachedStore.this, ChatActivity.class));
            }
        });
        // Logs the menu payload that updateEditOrder would send.
        tvCstmrNameArvdAtShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick: " + arraylistToJSONArray().toString());
            }
        });
        tvEditSave = (TextView) findViewById(R.id.tvEditSave);
        // A saved edit ("1") hides the Edit button and marks the order as edited; any other value,
        // including null, is normalised to "0" so later equals calls on this field have a value.
        if (orderdata.getEditfromdriver() != null && orderdata.getEditfromdriver().equals("1")) {
            tvEditSave.setVisibility(View.GONE);
            isEditedOrder = true;
        } else {
            orderdata.setEditfromdriver("0");
        }
        // Orders with dispatch 1 have no item list, so editing is never offered for them.
        if (orderdata.getDispatch() == 1) {
            tvEditSave.setVisibility(View.GONE);
        }
        // The button toggles by its own label: on Edit it switches to Save, sets state "2" and
        // rebuilds the rows as editable; on Save it sends the edit only when every portion price
        // passes isValidValue.
        tvEditSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tvEditSave.getText().toString().equals(getString(R.string.edit))) {
                    isEditedOrder = true;
                    tvEditSave.setText(getString(R.string.save));
                    // Rows must be cleared before initializeItemValues, which only appends, or
                    // each item would appear twice.
                    llCatList.removeAllViews();
                    orderdata.setEditfromdriver("2");
                    initializeItemValues();
                } else if (isValidValue()) {
                    updateEditOrder();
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
        // setValuesToViews fills the header and item rows; initSeekBar then attaches the
        // slide-to-confirm listener.
        setValuesToViews();
        initSeekBar();
    }

    /**
     * Coming back from another activity refreshes the order from the server, so approvals or
     * changes made meanwhile are shown.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        getDriverStatus();
    }

    /**
     * Posts the session token, device id and language id to the driver status service behind a
     * progress dialog, and passes the reply to getDriverStatusHandler.
     */
    private void getDriverStatus() {
        MyProgressDialog.showProgressDialog(this, getString(R.string.pleaseWait));
        // Language id is 0 for "en" and 1 for any other selected language.
        int languageId;
        if (sessionMgr.getSelectedLanguage().equals("en")) {
            languageId = 0;
        } else {
            languageId = 1;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sessionToken", sessionMgr.getSessionToken());
            jsonObject.put("DeviceId", sessionMgr.getDeviceId());
            jsonObject.put("languageId", languageId);
            Log.d("mura", "getDriverStatus: " + jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Both callbacks dismiss the progress dialog; an error is shown as a toast and nothing
        // else changes.
        OkHttp3Connection.doOkHttp3Connection(ServiceUrls.GET_DRIVER_STATUS, OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
            @Override
            public void onSuccess(String result) {
                Log.d("mura", "onSucess: Master DriverStatus REsponce " + result);
                MyProgressDialog.dismissProgressDialog();
                getDriverStatusHandler(result);
            }

            @Override
            public void onError(String error) {
                MyProgressDialog.dismissProgressDialog();
                Toast.makeText(ReachedStore.this, error, Toast.LENGTH_SHORT).show();
                Utility.printLog("mura", "onFailure Master DriverStatus REsponse" + error);
            }
        });

    }

    /**
     * Parses the status reply and, on success, replaces orderdata with the entry at position and
     * rebuilds the item rows and slider.
     */
    private void getDriverStatusHandler(String rcvdJsonResponse) {
        MyProgressDialog.dismissProgressDialog();
        if (rcvdJsonResponse != null && !"".equals(rcvdJsonResponse)) {
            try {
                Object checkingOrderdata = new JSONObject(rcvdJsonResponse).get("orderdata");
                // The reply is mapped through Gson only when "orderdata" is not a JSON array; an
                // array reply leaves the screen unchanged. A missing key throws and ends in the
                // error toast below.
                if (!(checkingOrderdata instanceof JSONArray)) {
                    Gson gson = new Gson();
                    AppointmentDetails appointmentDetails = gson.fromJson(
                            rcvdJsonResponse, AppointmentDetails.class);
                    int errFlag = appointmentDetails.getErrFlag();
                    int errNum = appointmentDetails.getErrNum();
                    String errMsg = appointmentDetails.getErrMsg();
                    // errFlag 0 is success, 1 is a server-reported error handled by errNum, and
                    // any other value shows a generic error toast.
                    if (errFlag == 0) {
                        if (appointmentDetails.getData() != null) {
                            // Rows are cleared before setValuesToViews so the refreshed order
                            // replaces the old one rather than being appended to it.
                            orderdata = appointmentDetails.getData().get(position);
                            llCatList.removeAllViews();
                            setValuesToViews();
                            initSeekBar();
                        }
                    } else if (errFlag == 1) {
                        // errNum 49 clears the stored booking details through
                        // Utility.clearLastBookingDtls; every other error number goes to the
                        // shared API error handler.
                        if (errNum == 49) {
                            Utility.clearLastBookingDtls(sessionMgr);
                        } else {
                            Utility.apiErrorResponseHandler(this, errNum, errMsg, true);
                        }
                    } else {
                        Utility.showToastForError(this);
                    }
                }
            } catch (Exception e) {
                Utility.showToastForError(this);
                Log.i("HomeFrag", " getDriverStatusHandler exception : " + e);
                e.printStackTrace();
            }
        } else {
            Log.i("HomeFrag", " loginResponseHandler rcvdJsonResponse == null or empty");
        }
    }

    /**
     * Fills the header from orderdata and builds the item list; in states "0" and "1" it also
     * shows the chat controls.
     */
    private void setValuesToViews() {
        // editfromdriver is read without a null check; onCreate guarantees a value for the order
        // it received, and a refreshed order from getDriverStatus must carry one too.
        if (orderdata.getEditfromdriver().equals("0") || orderdata.getEditfromdriver().equals("1")) {
            orderEdited();
        }
        tvCstmrNameArvdAtShop.setText(orderdata.getCustomerName());
        tvJobIdArvdAtShop.setText(getResources().getString(R.string.bookingID) + ": " + orderdata.getOrderseqId());
        tvStoreNameJobAcpt.setText(orderdata.getStoreName());
        tvStoreAdrJobAcpt.setText(orderdata.getStoreaddress());
        // An order already approved by the customer shows the approval message each time the views
        // are filled.
        if (orderdata.getEditapprove() != null && orderdata.getEditapprove().equals("1")) {
            MyAlertDialogs.adSimpleMsg(this, getString(R.string.approvedByCustomer));
        }
        initializeItemValues();
    }

    /**
     * Shows the message button, its badge and divider, and switches the slider label to the
     * order-picked text.
     */
    private void orderEdited() {
        vmsgcall.setVisibility(View.VISIBLE);
        ivMsg.setVisibility(View.VISIBLE);
        tvMsgCount.setVisibility(View.VISIBLE);
        tvChargeCustomer.setText(getString(R.string.orderPicked));
    }

    /**
     * Dispatch 1 orders get a plain invoice from setPrices; all others get one row per menu item.
     * States "0" and "1" build read-only rows; state "2" builds editable rows.
     */
    private void initializeItemValues() {
        // Subtotal text comes straight from the order here; calculateTotal replaces it with a
        // formatted figure after the first edit.
        if (orderdata.getDispatch() != 1) {
            tvPriceTitleArvdAtShop.setText(getResources().getString(R.string.PRICE) + "(SAR )");
            tvTotalPriceArvdAtShop.setText(orderdata.getSubtotal_amount());
            Gson gson = new Gson();
            Log.d(TAG, "initializeItemValues:" + gson.toJson(orderdata.getMenu()));
            {
                if (orderdata.getMenu().size() > 0) {
                    // A single remaining item is built with its delete button hidden, so editing
                    // can never remove the last item.
                    if (orderdata.getEditfromdriver().equals("0") || orderdata.getEditfromdriver().equals("1")) {
                        for (int i = 0; i < orderdata.getMenu().size(); i++) {
                            addItems(i, false, true);
                        }
                    } else {
                        for (int i = 0; i < orderdata.getMenu().size(); i++) {
                            if (orderdata.getMenu().size() == 1) {
                                addItems(i, true, false);
                            } else {
                                addItems(i, false, false);
                            }
                        }
                    }
                }
            }


        } else {
            // Dispatch orders have no products: the item block is hidden, the invoice block is
            // shown, and the order counts as approved so the slider is not blocked.
            tvNoProducts.setVisibility(View.VISIBLE);
            llSixthBlockInvoice.setVisibility(View.VISIBLE);
            rlItemDetails.setVisibility(View.GONE);
            orderdata.setEditapprove("1");
            tvChargeCustomer.setText(getString(R.string.orderPicked));
            setPrices();
        }
    }

    /**
     * Fills the invoice rows from the order's amount strings; the temp field is reused as scratch
     * for each formatted value.
     */
    private void setPrices() {
        temp = Utility.getFormattedPrice(orderdata.getSubtotal_amount());
        tvSubTotal.setText("SAR " + temp);
        // The free-delivery flag "1" shows a zero charge and keeps the row visible, whatever
        // deliverycharge holds.
        if (orderdata.getFreeDeliveryflag().equals("1")) {
            tvDeliveryCharge.setText("SAR 0.00");
        } else if (orderdata.getDeliverycharge() == null || "".equals(orderdata.getDeliverycharge()) || "NaN".equals(orderdata.getDeliverycharge())) {
            // A missing, empty or "NaN" delivery charge hides the row instead of formatting it.
            rlDeliveryCharge.setVisibility(View.GONE);
        } else {
            // Zero is matched by its text, so "0", "0.0", "0.00" and "00" hide the row, while
            // other spellings of zero would be formatted and shown.
            if ((orderdata.getDeliverycharge().equals("0") || orderdata.getDeliverycharge().equals("0.00") || orderdata.getDeliverycharge().equals("0.0") || orderdata.getDeliverycharge().equals("00"))) {
                rlDeliveryCharge.setVisibility(View.GONE);
            } else {
                temp = Utility.getFormattedPrice(orderdata.getDeliverycharge());
                tvDeliveryCharge.setText("SAR " + temp);
            }
        }

        // Service charge and tip follow the same rule as delivery: null, empty or a listed zero
        // spelling hides the row.
        if (orderdata.getServicecharge() == null || "".equals(orderdata.getServicecharge())) {
            rlServiceTax.setVisibility(View.GONE);
        } else {
            if ((orderdata.getServicecharge().equals("0") || orderdata.getServicecharge().equals("0.00") || orderdata.getServicecharge().equals("0.0") || orderdata.getServicecharge().equals("00"))) {
                rlServiceTax.setVisibility(View.GONE);
            } else {
                temp = Utility.getFormattedPrice(orderdata.getServicecharge());
                tvServicePriceInvoice.setText("SAR " + temp);
            }
        }

        if (orderdata.getTip_amount() == null || "".equals(orderdata.getTip_amount())) {
            rlTip.setVisibility(View.GONE);
        } else {
            if ((orderdata.getTip_amount().equals("0") || orderdata.getTip_amount().equals("0.00") || orderdata.getTip_amount().equals("0.0") || orderdata.getTip_amount().equals("00"))) {
                rlTip.setVisibility(View.GONE);
            } else {
                temp = Utility.getFormattedPrice(orderdata.getTip_amount());
                tvTipInvoice.setText("SAR " + temp);
            }
        }
        // The grand total always comes from total_amount as sent; edits on this screen change only
        // subtotal_amount.
        temp = Utility.getFormattedPrice(orderdata.getTotal_amount());
        tvTotal.setText("SAR " + temp);
    }

    /**
     * Inflates one item row with its add-on rows and wires quantity, delete and price editing to
     * the menu entry at catPos. isOrderEdited builds a read-only row; isOneItem only hides delete.
     */
    private void addItems(int catPos, boolean isOneItem, boolean isOrderEdited) {
        final View mainCat = inflater.inflate(R.layout.order_purchase_main_cat_cell, null);
        final TextView tvNameMainCat = (TextView) mainCat.findViewById(R.id.tvNameMainCatEt);
        final TextView tvDecQtyMainCatEt = (TextView) mainCat.findViewById(R.id.tvDecQtyMainCatEt);
        final TextView tvIncQtyMainCatEt = (TextView) mainCat.findViewById(R.id.tvIncQtyMainCatEt);
        final TextView tvQtyMainCatEt = (TextView) mainCat.findViewById(R.id.tvQtyMainCatEt);
        final EditText etPriceMainCatEt = (EditText) mainCat.findViewById(R.id.etPriceMainCatEt);
        final TextView tvDeltMainCatEt = (TextView) mainCat.findViewById(R.id.tvDeltMainCatEt);
        final LinearLayout llSubCatList = (LinearLayout) mainCat.findViewById(R.id.llSubCatList);
        // Hiding delete for the only item keeps the order from being emptied.
        if (isOneItem) {
            tvDeltMainCatEt.setVisibility(View.GONE);
        }
        // Read-only rows hide all controls and make the price field unfocusable, so no watcher is
        // ever attached to it.
        if (isOrderEdited) {
            tvDeltMainCatEt.setVisibility(View.GONE);
            tvDecQtyMainCatEt.setVisibility(View.GONE);
            tvIncQtyMainCatEt.setVisibility(View.GONE);
            etPriceMainCatEt.setFocusable(false);
            etPriceMainCatEt.setFocusableInTouchMode(false); // user touches widget on phone with touch screen
            etPriceMainCatEt.setClickable(false);
        }
        // When the portion title equals the item name after trimming, only the name is shown;
        // otherwise the portion title follows in parentheses on a second line.
        if (orderdata.getMenu().get(catPos).getItemName().trim().equals(orderdata.getMenu().get(catPos).getPortionTitle().trim())) {
            tvNameMainCat.setText(orderdata.getMenu().get(catPos).getItemName());
        } else {
            tvNameMainCat.setText(orderdata.getMenu().get(catPos).getItemName() + "\n( " + orderdata.getMenu().get(catPos).getPortionTitle() + " )");
        }
        double catPrice = 0;
        // A one-element array lets the click and text listeners change the quantity that the
        // enclosing method captured. The quantity text must parse as an integer or inflation of
        // this row fails.
        final int qty[] = {Integer.parseInt(orderdata.getMenu().get(catPos).getPortionQuantity().trim())};
        // The price field shows the line total, not the unit price: quantity 3 and unit price
        // "2.50" display 7.5 formatted; an empty price displays zero.
        if (!orderdata.getMenu().get(catPos).getPortionPrice().equals("")) {
            catPrice = qty[0] * (Double.parseDouble(orderdata.getMenu().get(catPos).getPortionPrice()));
        }
        etPriceMainCatEt.setText(Utility.getFormattedPrice(String.valueOf(catPrice)));
        tvQtyMainCatEt.setText("" + qty[0]);
        // The row is added before its add-ons are built so it is in place when the sub-rows are
        // filled.
        llCatList.addView(mainCat);
        if (orderdata.getMenu().get(catPos).getAddOns() != null && orderdata.getMenu().get(catPos).getAddOns().size() > 0) {
            addAddons(llSubCatList, catPos, qty[0], isOrderEdited);
        }

        // Decrement starts hidden at quantity 1 or 0, so buttons alone cannot take a quantity
        // below 1.
        if (qty[0] == 1 || qty[0] == 0) {
            tvDecQtyMainCatEt.setVisibility(View.INVISIBLE);
        }
        // Increment writes the new quantity into the model, re-formats the stored unit price,
        // shows the new line total, rebuilds the add-on rows so they scale with the quantity, then
        // recomputes the subtotal.
        tvIncQtyMainCatEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                qty[0]++;
                tvDecQtyMainCatEt.setVisibility(View.VISIBLE);
                tvQtyMainCatEt.setText(String.valueOf(qty[0]));
                orderdata.getMenu().get(catPos).setPortionQuantity("" + qty[0]);
                double singlePrice = Double.parseDouble(orderdata.getMenu().get(catPos).getPortionPrice());
                orderdata.getMenu().get(catPos).setPortionPrice(Utility.getFormattedPrice(String.valueOf(singlePrice)));
                Log.d(TAG, "onClick: " + singlePrice);
                double tempPrice = qty[0] * (Double.parseDouble(orderdata.getMenu().get(catPos).getPortionPrice()));
                etPriceMainCatEt.setText(Utility.getFormattedPrice(String.valueOf(tempPrice)));
                Log.d(TAG, "onClick: " + tempPrice);

                // Add-on rows capture the quantity when built, so they are rebuilt to keep their
                // line totals and price division in step with the new quantity.
                llSubCatList.removeAllViews();
                if (orderdata.getMenu().get(catPos).getAddOns() != null && orderdata.getMenu().get(catPos).getAddOns().size() > 0) {
                    addAddons(llSubCatList, catPos, qty[0], isOrderEdited);
                }
                calculateTotal(qty[0]);
            }
        });
        tvDecQtyMainCatEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors increment; reaching 1 hides the button again, which keeps the quantity
                // at 1 or more.
                qty[0]--;
                if (qty[0] == 1) {
                    tvDecQtyMainCatEt.setVisibility(View.INVISIBLE);
                }
                tvQtyMainCatEt.setText(String.valueOf(qty[0]));
                orderdata.getMenu().get(catPos).setPortionQuantity("" + qty[0]);
                double singlePrice = Double.parseDouble(orderdata.getMenu().get(catPos).getPortionPrice());
                orderdata.getMenu().get(catPos).setPortionPrice(Utility.getFormattedPrice(String.valueOf(singlePrice)));
                Log.d(TAG, "onClick: " + singlePrice);
                double tempPrice = qty[0] * (Double.parseDouble(orderdata.getMenu().get(catPos).getPortionPrice()));
                etPriceMainCatEt.setText(Utility.getFormattedPrice(String.valueOf(tempPrice)));
                llSubCatList.removeAllViews();
                if (orderdata.getMenu().get(catPos).getAddOns() != null && orderdata.getMenu().get(catPos).getAddOns().size() > 0) {
                    addAddons(llSubCatList, catPos, qty[0], isOrderEdited);
                }
                calculateTotal(qty[0]);
            }
        });
        // Delete asks for confirmation; the dialog removes the item from the model and rebuilds
        // the list.
        tvDeltMainCatEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlertDialog(true, catPos, llCatList, mainCat, 0);
            }
        });
        // Converts a typed line total back to a unit price: 9.00 typed with quantity 3 stores 3.0
        // (formatted) as the portion price, then refreshes the subtotal.
        final TextWatcher myTextWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable editable) {
                // this part prevents the crash: an empty field or a lone decimal point is no price yet
                if (!editable.toString().equals("") && !editable.toString().equals(".")) {
                    // The field holds a line total, so the unit price is the typed value divided
                    // by the current quantity.
                    double singlePrice = Double.parseDouble(editable.toString()) / qty[0];

                    orderdata.getMenu().get(catPos).setPortionPrice(Utility.getFormattedPrice(String.valueOf(singlePrice)));
                    calculateTotal(qty[0]);
                    Log.d(TAG, "afterTextChanged: called");
                }
            }
        };
        // The watcher is attached only while the field has focus, so setText calls from the
        // quantity buttons do not feed back into the unit price.
        etPriceMainCatEt.
                setOnFocusChangeListener(new View.
                        OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            // code to execute when EditText loses focus
                            etPriceMainCatEt.setText(Utility.getFormattedPrice(etPriceMainCatEt.getText().toString()));
                            // The formatting setText above runs while the watcher is still
                            // attached, so the formatted figure is stored once more before the
                            // watcher is removed.
                            etPriceMainCatEt.removeTextChangedListener(myTextWatcher);
                            Log.d(TAG, "onFocusChange: called");
                        } else {
                            // Attached on focus gain so every keystroke while editing updates the
                            // model and the subtotal.
                            etPriceMainCatEt.addTextChangedListener(myTextWatcher);
                        }
                    }
                });
    }

    /**
     * Appends one row per add-on of the item at catPos, showing each add-on's price times qty and
     * wiring delete and price editing to that add-on.
     */
    private void addAddons(LinearLayout llSubCatList, final int catPos, int qty, boolean isOrderEdited) {
        for (int j = 0; j < orderdata.getMenu().get(catPos).getAddOns().size(); j++) {
            final int subCatPos = j;
            final View subCat = inflater.inflate(R.layout.order_purchase_sub_cat_cell, null);
            final TextView tvNameMainCatEt = (TextView) subCat.findViewById(R.id.tvNameMainCatEt);
            final TextView tvQtyMainCatEt = (TextView) subCat.findViewById(R.id.tvQtyMainCatEt);
            final EditText etPriceMainCatEt = (EditText) subCat.findViewById(R.id.etPriceMainCatEt);
            final TextView tvDeltMainCatEt = (TextView) subCat.findViewById(R.id.tvDeltMainCatEt);
            // In read-only mode delete is hidden and the price cannot receive focus, so the
            // always-attached watcher below is never triggered by typing.
            if (isOrderEdited) {
                tvDeltMainCatEt.setVisibility(View.GONE);
                etPriceMainCatEt.setFocusable(false);
                etPriceMainCatEt.setFocusableInTouchMode(false); // user touches widget on phone with touch screen
                etPriceMainCatEt.setClickable(false);
            }
            tvNameMainCatEt.setText(orderdata.getMenu().get(catPos).getAddOns().get(subCatPos).getTitle());
            tvQtyMainCatEt.setText("" + qty);
            double subCatPrice = 0;
            // An empty add-on price shows zero and is also skipped by calculateTotal.
            if (!orderdata.getMenu().get(catPos).getAddOns().get(subCatPos).getPrice().equals("")) {
                subCatPrice = qty * (Double.parseDouble(orderdata.getMenu().get(catPos).getAddOns().get(subCatPos).getPrice()));
            }
            etPriceMainCatEt.setText(Utility.getFormattedPrice(String.valueOf(subCatPrice)));
            Log.i(TAG, " subCatPrice  = " + subCatPrice);
            llSubCatList.addView(subCat);
            tvDeltMainCatEt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAlertDialog(false, subCatPos, llSubCatList, subCat, catPos);
                }
            });
            // Unlike the item price watcher, this one stays attached, so the focus-loss formatting
            // and the rebuild after quantity changes also pass through it.
            etPriceMainCatEt.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                public void afterTextChanged(Editable editable) {
                    if (!editable.toString().equals("") && !editable.toString().equals(".")) {
                        // Typed line total divided by the captured quantity: 4.00 with qty 2
                        // stores "2.0" as the add-on unit price, unformatted.
                        double singlePrice = Double.parseDouble(editable.toString()) / qty;
                        orderdata.getMenu().get(catPos).getAddOns().get(subCatPos).setPrice(String.valueOf(singlePrice));
                        calculateTotal(qty);
                    }
                }
            });
            // Only formats the text on focus loss; the watcher above then stores the formatted
            // figure again.
            etPriceMainCatEt.
                    setOnFocusChangeListener(new View.
                            OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus) {
                                // code to execute when EditText loses focus
                                etPriceMainCatEt.setText(Utility.getFormattedPrice(etPriceMainCatEt.getText().toString()));
                            }
                        }
                    });
        }

    }

    /**
     * Recomputes the subtotal from the whole model rather than the changed row: item quantity 2 at
     * 5.00 with one add-on at 1.50 gives 2×5 + 2×1.5 = 13.0.
     */
    private void calculateTotal(int qty) {
        total = 0;
        // Every portion price must parse as a number and every item must have an add-on list,
        // possibly empty, for this loop to finish.
        for (Menu menu : orderdata.getMenu()) {
            int portionQty = Integer.parseInt(menu.getPortionQuantity());
            total = total + (portionQty * Double.parseDouble(menu.getPortionPrice()));
            for (AddOn addOn : menu.getAddOns()) {
                if (!addOn.getPrice().equals("")) {
                    total = total + (portionQty * Double.parseDouble(addOn.getPrice()));
                }
            }
        }
        Log.d(TAG, "calculateTotal: " + total);
        // The model keeps the raw sum, such as "13.0"; only the displayed figure is formatted.
        orderdata.setSubtotal_amount("" + total);
        tvTotalPriceArvdAtShop.setText(Utility.getFormattedPrice(String.valueOf(total)));
    }

    /**
     * Confirms deleting an item (main true, catPos is its index) or an add-on (main false, catPos
     * is the add-on index within item mainPosition).
     */
    private void showAlertDialog(final boolean main, final int catPos, final LinearLayout llCatListinner, final View mainCat, final int mainPosition) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setTitle(mActivity.getString(R.string.delete));
        alertDialogBuilder.setMessage(mActivity.getString(R.string.waringDeleteItem));
        alertDialogBuilder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Removing by index shifts later entries, so all rows are rebuilt afterwards to
                // give each listener the index that matches the shortened list.
                if (main) {
                    orderdata.getMenu().remove(catPos);
                } else {
                    orderdata.getMenu().get(mainPosition).getAddOns().remove(catPos);
                }
                // The whole outer list is cleared and rebuilt, so an add-on removal also redraws
                // every item row.
                llCatList.removeAllViews();
                initializeItemValues();
                calculateTotal(catPos);
            }
        });
        alertDialogBuilder.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        alertDialog.setCancelable(true);
    }

    /**
     * Blocks Save while any portion price equals the text "0.00"; the first match shows one toast
     * and ends the loop.
     */
    private boolean isValidValue() {
        boolean flag = true;
        for (int i = 0; i < orderdata.getMenu().size(); i++) {
            // The check compares the stored string, which the price watcher writes through
            // Utility.getFormattedPrice.
            if (orderdata.getMenu().get(i).getPortionPrice().equals("0.00")) {
                Toast.makeText(ReachedStore.this, getString(R.string.plsEnterPrice), Toast.LENGTH_SHORT).show();
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * Serialises the menu model into the JSON array sent by updateEditOrder, one object per item
     * with its add-ons nested under "AddOns".
     */
    private JSONArray arraylistToJSONArray() {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < orderdata.getMenu().size(); i++) {
            Menu menu = orderdata.getMenu().get(i);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ItemName", menu.getItemName());
                jsonObject.put("PortionPrice", menu.getPortionPrice());
                jsonObject.put("PortionQuantity", menu.getPortionQuantity());
                jsonObject.put("ItemId", menu.getItemId());
                jsonObject.put("ItemName", menu.getItemName());
                jsonObject.put("PortionTitle", menu.getPortionTitle());
                jsonObject.put("PrtionId", menu.getPrtionId());
                jsonObject.put("storeId", menu.getStoreId());
                JSONArray jsonSubArray = new JSONArray();
                // Each add-on carries its Price, Title and id; the add-on list must be non-null
                // for this loop.
                for (AddOn addOn : orderdata.getMenu().get(i).getAddOns()) {
                    JSONObject addonObject = new JSONObject();
                    addonObject.put("Price", addOn.getPrice());
                    addonObject.put("Title", addOn.getTitle());
                    addonObject.put("id", addOn.getId());
                    jsonSubArray.put(addonObject);
                }
                jsonObject.put("AddOns", jsonSubArray);
            } catch (Exception e) {
                // A failure while filling one item is only logged; the partly filled object is
                // still appended below.
                e.printStackTrace();
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    /**
     * The slider acts only when released: above 75 it snaps to 100 and tries to mark the order
     * picked; otherwise it snaps back to 0.
     */
    private void initSeekBar() {
        seekBarChargeCustomer = (SeekBar) findViewById(R.id.seekBarChargeCustomer);
        seekBarChargeCustomer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Release at 80 snaps to 100 and continues; release at 60 returns to 0 and nothing
                // is sent.
                if (seekBar.getProgress() > 75) {
                    seekBar.setProgress(100);
                    // Without a network the slider resets and an alert is shown instead of calling
                    // the status API.
                    if(Utility.isNetworkAvailable(ReachedStore.this)){
                        // An edited order blocks progress until editapprove is "1", set either by
                        // the approval push or by a refreshed order.
                        if (isEditedOrder && (orderdata.getEditapprove() == null || !orderdata.getEditapprove().equals("1"))) {
                            // State "1" means the edit was saved and awaits the customer; state
                            // "2" means the driver has not saved the edit yet.
                            if (orderdata.getEditfromdriver() != null && orderdata.getEditfromdriver().equals("1")) {
                                MyAlertDialogs.adSimpleMsg(ReachedStore.this, getString(R.string.uhOh),
                                        getString(R.string.approvalRequired));
                                seekBar.setProgress(0);
                            } else {
                                MyAlertDialogs.adSimpleMsg(ReachedStore.this, getString(R.string.uhOh),
                                        getString(R.string.plsSavetheEditedOrder));
                                seekBar.setProgress(0);
                            }
                        } else {
                            // Not edited, or edited and approved: the order status update runs.
                            updateOrderStatus();

                        }
                    }
                    else{
                        seekBar.setProgress(0);
                        MyAlertDialogs.adNotificationAlert(ReachedStore.this,getResources().getString(R.string.oops),
                                getResources().getString(R.string.noNetwork),false);
                    }

                } else {
                    seekBar.setProgress(0);
                }
            }


        });
    }

    /**
     * Sends the edited menu and displayed subtotal to the edit-order service; on success the order
     * moves to state "1" and the rows are rebuilt read-only.
     */
    private void updateEditOrder() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sessionToken", sessionMgr.getSessionToken());
            jsonObject.put("driverid", sessionMgr.getDriverId());
            jsonObject.put("menu", arraylistToJSONArray());
            // The subtotal is taken from the displayed text, so the server receives the formatted
            // figure from calculateTotal or, when nothing changed, the order's own subtotal
            // string.
            jsonObject.put("subtotal_amount", tvTotalPriceArvdAtShop.getText().toString());
            Log.d(TAG, "updateEditOrder: " + jsonObject);
            MyProgressDialog.showProgressDialog(mActivity, mActivity.getString(R.string.updatingStatus));
            // A reply with errFlag other than 0 dismisses the progress dialog and leaves the
            // screen in editing state with no message.
            OkHttp3Connection.doOkHttp3Connection(ServiceUrls.EDIT_ORDER, OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
                @Override
                public void onSuccess(String result) {
                    Log.d("mura", "onSucess: updateEditOrder " + result);
                    MyProgressDialog.dismissProgressDialog();
                    try {
                        JSONObject jsnResponse = new JSONObject(result);
                        int errNum = jsnResponse.getInt("errNum");
                        String errMsg = jsnResponse.getString("errMsg");
                        int errorFlag = jsnResponse.getInt("errFlag");
                        // Success hides Edit for good, shows the chat controls and rebuilds the
                        // rows read-only from the saved model.
                        if (errorFlag == 0) {
                            seekBarChargeCustomer.setProgress(0);
                            orderdata.setEditfromdriver("1");
                            orderEdited();
                            tvEditSave.setVisibility(View.GONE);
                            llCatList.removeAllViews();
                            initializeItemValues();
                        }
                    } catch (JSONException e) {
                        // A reply that is not the expected JSON resets the slider and keeps the
                        // editing state.
                        e.printStackTrace();
                        Log.d(TAG, "onSuccess: " + e);
                        seekBarChargeCustomer.setProgress(0);
                    }
                }

                @Override
                public void onError(String error) {
                    // The null check guards the slider field, which initSeekBar assigns after the
                    // views are filled.
                    MyProgressDialog.dismissProgressDialog();
                    if (seekBarChargeCustomer != null) {
                        seekBarChargeCustomer.setProgress(0);
                    }
                    Utility.printLog("mura", "onFailure updateEditOrder" + error);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends status "11" through UpdateOrderStatus and, only after its success callback, moves to
     * the next screen.
     */
    private void updateOrderStatus() {
        new UpdateOrderStatus(this, "11", new UpdateApiResponseNotifier() {
            @Override
            public void successResponseNotifier() {
                // The possibly edited orderdata is passed on under the same extra key this
                // activity reads, then this screen closes with a transition.
                Intent intent = new Intent(ReachedStore.this, OrderPickedActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("appointmentDetails", orderdata);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open_translate,
                        R.anim.activity_close_scale);
                finish();
            }
        }).updateOrderStatusApi("");// here 11 for order picked
    }


    /**
     * Clears pending notifications, registers the receiver and starts the timer either from zero
     * for a fresh arrival or from the saved elapsed time plus the time spent away.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Notifications are dropped because the screen is now in front and the receiver handles
        // new pushes.
        notificationManager.cancelAll();
        // Registration here pairs with unregistration in onPause, so pushes are only handled while
        // the screen is visible.
        if (receiver != null) {
            registerReceiver(receiver, filter);
        }
        // The session flag marks the first opening after arrival; it is cleared so later resumes
        // restore the saved time instead.
        if (sessionMgr.getIsArvdAtShop()) {
            sessionMgr.setIsArvdAtShop(false);
            timerArvdAtShop();
        } else {
            // A negative saved elapsed time, or a pause time of "-1", starts the timer at zero.
            if (sessionMgr.getElapsedTimeShopToDeliver() >= 0) {
                timeAtActPausedArvdAtShop = sessionMgr.getTimeAtActPausedArvdAtShop();
                if (!"-1".equals(timeAtActPausedArvdAtShop)) {
                    long timeAtActPaused_tempArvdAtShop = Long.parseLong(timeAtActPausedArvdAtShop);
                    long timeWhileActPausedArvdAtShop = System.currentTimeMillis() - timeAtActPaused_tempArvdAtShop;
                    timeConsumedShopToDeliver = sessionMgr.getElapsedTimeShopToDeliver();
                    // Time away is rounded to whole seconds: 120 saved seconds plus 45 400 ms away
                    // gives 120 + round(45.4) = 165.
                    timeConsumedShopToDeliver = timeConsumedShopToDeliver + Math.round(timeWhileActPausedArvdAtShop / 1000f);
                } else {
                    timeConsumedShopToDeliver = 0;
                }
            } else {
                timeConsumedShopToDeliver = 0;
            }
            // The flag must be set before timerArvdAtShop so the new loop keeps running.
            isToRunTimerArvdAtShop = true;
            timerArvdAtShop();
        }
    }

    /**
     * Starts a one-second loop that raises the elapsed seconds and shows them; the first tick
     * comes after two seconds because of the outer delayed post.
     */
    private void timerArvdAtShop() {
        // Each start takes a new run number; a loop left from before a quick pause and resume stops.
        final int timerRun = ++timerRunArvdAtShop;
        // Both handlers use the main thread's looper, so the ticks and the view updates run on the
        // UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A loop continues only while the screen is resumed and it is the newest
                        // run; when either fails it stops without reposting.
                        if (isToRunTimerArvdAtShop && timerRun == timerRunArvdAtShop) {
                            timeConsumedShopToDeliver++;
                            tvTimerArvdAtShop.setText(Utility.getDurationString(timeConsumedShopToDeliver));
                            handler.postDelayed(this, 1000);
                        } else {
                            // A stopping loop saves the current time and elapsed seconds, which
                            // onResume uses to add the time spent away; this happens on the first
                            // tick after the stop, up to a second after onPause.
                            sessionMgr.setTimeAtActPausedArvdAtShop
                                    (String.valueOf(System.currentTimeMillis()));
                            sessionMgr.setElapsedTimeShopToDeliver(timeConsumedShopToDeliver);
                        }
                    }
                }, 1000);
            }
        }, 1000);
    }

    /**
     * Back follows the same exit path as the toolbar back button, including its animation.
     */
    @Override
    public void onBackPressed() {
        closeActivity();
    }

    private void closeActivity() {
        finish();
        // Called after finish so the exit animation applies to this activity's closing.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    /**
     * Stops handling pushes and signals the timer to stop; its progress is saved by the loop
     * itself on the next tick.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // The loop sees this on its next tick, saves elapsed time and the pause moment, and ends.
        isToRunTimerArvdAtShop = false;
    }
}
