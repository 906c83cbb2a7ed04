/*
 * Lets the driver cancel an order. showAlertDialogCancelApt shows a reason picker, and each reason
 * button dismisses it and calls abortAppointment with a fixed cancel-type code. abortAppointment
 * posts that code with the order's email and date, the session token and the device id to the
 * abort endpoint. abortAppointmentHandler reads the JSON reply; on success it broadcasts the
 * cancellation through MyPubnub, clears the started-order flag and closes the current activity
 * through an alert. The order data is fixed at construction, so one instance serves one order, and
 * the request methods are private, so the picker is the only entry point.
 */
package com.torvitix.driver.home;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;
import com.torvitix.driver.R;
import com.torvitix.driver.utility.MyAlertDialogs;
import com.torvitix.driver.utility.MyProgressDialog;
import com.torvitix.driver.utility.MyPubnub;
import com.torvitix.driver.utility.OkHttpRequest;
import com.torvitix.driver.utility.ServiceUrls;
import com.torvitix.driver.utility.SessionManager;
import com.torvitix.driver.utility.Utility;

import org.json.JSONObject;

public class AbortOrderADAndApi {

    /**
     * Host activity, used for every dialog, string lookup, toast and network check, including
     * those run inside the request callbacks.
     */
    private Activity mActivity;
    private SessionManager sessionMgr;
    private MyAlertDialogs myAlertDialogs;
    /**
     * Of the order details, only orderEmailId and orderDateTime go into the request; orderId is
     * only logged.
     */
    private String orderId = "";
    private String orderEmailId = "";
    private String orderDateTime = "";


    public AbortOrderADAndApi(Activity activity, String mOrderId, String orderEmail, String orderDate){
        mActivity = activity;
        orderId = mOrderId;
        orderEmailId = orderEmail;
        orderDateTime = orderDate;

        sessionMgr = new SessionManager(activity);
        myAlertDialogs = MyAlertDialogs.getInstance();

        Log.i("AbortOrderADAndApi", "orderId: "+orderId+"  orderEmailId: "+orderEmailId+"  orderDateTime: "+orderDateTime);
    }



    /**
     * Builds a new dialog on each call. Tapping outside does not close it, so the driver has to
     * pick a reason or the don't-cancel button, which only closes the dialog.
     */
    public void showAlertDialogCancelApt(){

        final Dialog cancelAptAlertDialog = new Dialog(mActivity);
        cancelAptAlertDialog.setTitle(mActivity.getString(R.string.whyareyoucanceling));
        cancelAptAlertDialog.setCanceledOnTouchOutside(false);
        cancelAptAlertDialog.setContentView(R.layout.alert_dialog_cancel_apt);
        cancelAptAlertDialog.findViewById(R.id.tvClientNotShow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAptAlertDialog.dismiss();
                // Codes 4 to 8, one per reason button, are sent as ent_cancel_type and are also
                // passed to the MyPubnub broadcast on success.
                abortAppointment("4");
            }
        });
        cancelAptAlertDialog.findViewById(R.id.tvWrongAdrsShown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAptAlertDialog.dismiss();
                abortAppointment("5");
            }
        });
        cancelAptAlertDialog.findViewById(R.id.tvClientRequested).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAptAlertDialog.dismiss();
                abortAppointment("6");
            }
        });
        cancelAptAlertDialog.findViewById(R.id.tvDoNotCharge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAptAlertDialog.dismiss();
                abortAppointment("7");
            }
        });
        cancelAptAlertDialog.findViewById(R.id.tvOther).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAptAlertDialog.dismiss();
                abortAppointment("8");
            }
        });
        cancelAptAlertDialog.findViewById(R.id.tvDontCancelApt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAptAlertDialog.dismiss();
            }
        });
        cancelAptAlertDialog.show();

    }


    /**
     * Offline, it only shows a no-network alert and sends nothing. Online, it shows a progress
     * dialog that stays up until the error callback or abortAppointmentHandler dismisses it.
     */
    private void abortAppointment(final String cancelType){
        if(Utility.isNetworkAvailable(mActivity)){
            MyProgressDialog.showProgressDialog(mActivity, mActivity.getString(R.string.pleaseWait));
            // ent_date_time carries the current GMT time from Utility. It is separate from
            // ent_appnt_dt, which is the order date given to the constructor.
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("ent_sess_token", sessionMgr.getSessionToken())
                    .add("ent_dev_id", sessionMgr.getDeviceId())
                    .add("ent_pas_email", orderEmailId)
                    .add("ent_appnt_dt", orderDateTime)
                    .add("ent_cancel_type", cancelType)
                    .add("ent_date_time", Utility.getCurrentGmtTime())
                    .build();

            OkHttpRequest.doJsonRequest(ServiceUrls.ABORT_APT_URL, requestBody, new OkHttpRequest.JsonRequestCallback() {
                @Override
                public void onSuccess(String result) {
                    Log.i("AbortOrderADAndApi", " abortAppointment onSuccess JSON DATA"+result);
                    abortAppointmentHandler(result, cancelType);
                }
                @Override
                public void onError(String error) {
                    // On this path the progress dialog is dismissed here; on success,
                    // abortAppointmentHandler dismisses it.
                    MyProgressDialog.dismissProgressDialog();
                    Toast.makeText(mActivity, error, Toast.LENGTH_SHORT).show();
                    Log.i("AbortOrderADAndApi", " abortAppointment onError JSON DATA Error"+error);
                }
            });
        } else {
            myAlertDialogs.adNotificationAlert(mActivity, mActivity.getString(R.string.oops), mActivity.getString(R.string.noNetwork), false);
        }
    }



    /**
     * The progress dialog is dismissed before any checks, so every reply clears it, including an
     * empty one. A null or empty reply is only logged and the user sees nothing further.
     */
    private void abortAppointmentHandler(String rcvdJsonResponse, String cancelType){
        Log.i("AbortOrderADAndApi", " abortAppointmentHandler rcvdJsonResponse: "+rcvdJsonResponse);
        MyProgressDialog.dismissProgressDialog();
        if(rcvdJsonResponse != null && !"".equals(rcvdJsonResponse)){
            try {
                JSONObject jsnResponse = new JSONObject(rcvdJsonResponse);
                int errorFlag = jsnResponse.getInt("errFlag");
                int errorNum = jsnResponse.getInt("errNum");
                String errorMsg = jsnResponse.getString("errMsg");
                // Only errFlag 0 together with errNum 42 counts as success. errFlag 1 goes to the
                // shared API error handler. Any other pair, such as errFlag 0 with errNum 41, just
                // shows errMsg as a long toast.
                if(errorFlag == 0 && errorNum == 42){
                    // Publishes the same cancel notice five times in a row, each time with the
                    // chosen cancel type.
                    for(int i=0; i<5; i++){
                        MyPubnub.getInstance(mActivity).publishOnPubnubAptCanceled(cancelType);
                    }
                    // The started-order flag is cleared before the alert, so the session no longer
                    // marks an order as running by the time the activity closes.
                    sessionMgr.setIsOrderStarted(false);
                    myAlertDialogs.adFinishCrntActivity(mActivity, mActivity.getString(R.string.yay), errorMsg);

                } else if (errorFlag == 1) {
                    Utility.apiErrorResponseHandler(mActivity, errorNum, errorMsg, false);

                } else {
                    Toast.makeText(mActivity, errorMsg, Toast.LENGTH_LONG).show();
                }

            } catch(Exception e){
                Utility.showToastForError(mActivity);
                Log.i("AbortOrderADAndApi", " updateAptStatusHandler exception : "+e);
                e.printStackTrace();
            }

        } else {
            Log.i("AbortOrderADAndApi", "  updateAptStatusHandler rcvdJsonResponse == null or empty");
        }
    }



}
