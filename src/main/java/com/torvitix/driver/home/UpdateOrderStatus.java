/*
 * Sends a driver's order status to the server and acts on the reply. An instance is built with an
 * activity, a fixed status code and a notifier. The request is started either by calling
 * updateOrderStatusApi directly or by sliding a seek bar past 75 after setSeekBarListener, which
 * passes an empty signature URL. The request is a POST of a JSON body with the driver id, order
 * id, status, GMT time and signature URL. For the success codes 1004, 1012 and 1013 the status is
 * stored and published and the notifier runs; other outcomes show an alert or toast and reset the
 * seek bar if one is attached.
 */
package com.torvitix.driver.home;

import android.app.Activity;
import android.util.Log;
import android.widget.SeekBar;

import com.torvitix.driver.R;
import com.torvitix.driver.utility.MyAlertDialogs;
import com.torvitix.driver.utility.MyProgressDialog;
import com.torvitix.driver.utility.MyPubnub;
import com.torvitix.driver.utility.OkHttp3Connection;
import com.torvitix.driver.utility.ServiceUrls;
import com.torvitix.driver.utility.SessionManager;
import com.torvitix.driver.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateOrderStatus {

    /**
     * Fixed at construction and used both in the request body and in updateOrderStatusOnPubnub.
     */
    String status = "";
    private Activity mActivity;
    /**
     * Null unless setSeekBarListener was called, so every reset below checks for null first.
     */
    private SeekBar mSeekbar;
    private SessionManager sessionMgr;
    private UpdateApiResponseNotifier mUpdateApiResponseNotifier;

    public UpdateOrderStatus(Activity activity, String status, UpdateApiResponseNotifier updateApiResponseNotifier) {
        this.mActivity = activity;
        this.status = status;
        sessionMgr = new SessionManager(mActivity);
        mUpdateApiResponseNotifier = updateApiResponseNotifier;
    }

    public void setSeekBarListener(SeekBar seekBar) {
        mSeekbar = seekBar;

        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The bar acts as a slide-to-confirm: a release at 80 snaps to 100 and sends the
                // request, while a release at exactly 75 or below snaps back to 0.
                if (seekBar.getProgress() > 75) {
                    seekBar.setProgress(100);
                    updateOrderStatusApi("");
                } else {
                    mSeekbar.setProgress(0);
                }
            }
        });
    }


    public void updateOrderStatusApi(String url) {
        // With no network no request is sent; the bar is reset and an alert is shown instead.
        if (Utility.isNetworkAvailable(mActivity)) {
            MyProgressDialog.showProgressDialog(mActivity, mActivity.getString(R.string.updatingStatus));
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("driverid", sessionMgr.getDriverId());
                jsonObject.put("orderid", sessionMgr.getOrderIdChannel());
                jsonObject.put("status", status);
                jsonObject.put("datetime", Utility.getCurrentGmtTime());
                jsonObject.put("customerSign", url);
                Log.d("UPDATEORDER", "updateOrderStatusApi: "+jsonObject);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            OkHttp3Connection.doOkHttp3Connection(ServiceUrls.UPDATE_ORDER_STATUS,
                    OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Log.d("OrderStatusLog", "onSucess: UpdateOrderStatus " + result);
                            MyProgressDialog.dismissProgressDialog();
                            // The handler dismisses the progress dialog again, so it also closes
                            // on paths that reach the handler directly.
                            updateOrderStatusHandler(result);

                        }

                        @Override
                        public void onError(String error) {
                            // A transport error only logs, resets the bar and hides the progress
                            // dialog; the notifier is not called.
                            MyProgressDialog.dismissProgressDialog();
                            if (mSeekbar != null) {
                                mSeekbar.setProgress(0);
                            }
                            Utility.printLog("OrderStatusLog", "onFailure UpdateOrderStatus" + error);
                        }
                    });
        } else {
            if (mSeekbar != null) {
                mSeekbar.setProgress(0);
            }
            MyAlertDialogs.adNotificationAlert(mActivity, mActivity.getString(R.string.oops), mActivity.getString(R.string.noNetwork), false);
        }

    }


    private void updateOrderStatusHandler(String rcvdJsonResponse) {
        MyProgressDialog.dismissProgressDialog();
        // A null or empty reply is only logged: the bar keeps its position and the notifier does
        // not run.
        if (rcvdJsonResponse != null && !"".equals(rcvdJsonResponse)) {
            try {
                JSONObject jsnResponse = new JSONObject(rcvdJsonResponse);

                // A missing or non-numeric field throws here and lands in the catch below, which
                // resets the bar and shows an error toast.
                int errorNum = jsnResponse.getInt("errNum");
                String errorMsg = jsnResponse.getString("errMsg");
                int errorFlag = jsnResponse.getInt("errFlag");

                if (errorFlag == 0) {
                    // Codes 1004, 1012 and 1013 are handled the same way: store and publish the
                    // status, then notify the caller.
                    switch (errorNum) {
                        case 1004:
                            updateOrderStatusOnPubnub(status);
                            mUpdateApiResponseNotifier.successResponseNotifier();
                            break;

                        case 1012:
                            updateOrderStatusOnPubnub(status);
                            mUpdateApiResponseNotifier.successResponseNotifier();
                            break;

                        case 1013:
                            updateOrderStatusOnPubnub(status);
                            mUpdateApiResponseNotifier.successResponseNotifier();
                            break;

                        case 1014:
                            // Code 1014 shows an alert through adFinishCrntActivity; neither this
                            // case nor 1010 resets the seek bar.
                            MyAlertDialogs adb = MyAlertDialogs.getInstance();
                            adb.adFinishCrntActivity(mActivity, mActivity.getString(R.string.requestExiper), errorMsg);
                            break;


                        case 1010:
                            MyAlertDialogs.adNotificationAlert(mActivity, mActivity.getString(R.string.paymentFailed), errorMsg, false);
                            break;

                        default:
                            if (mSeekbar != null) {
                                mSeekbar.setProgress(0);
                            }
                            Utility.showToastForError(mActivity);
                            break;
                    }
                } else if (errorFlag == 1) {
                    if (mSeekbar != null) {
                        mSeekbar.setProgress(0);
                    }
                    Utility.apiErrorResponseHandler(mActivity, errorNum, errorMsg, true);
                } else {
                    if (mSeekbar != null) {
                        mSeekbar.setProgress(0);
                    }
                    Utility.showToastForError(mActivity);
                }
            } catch (Exception e) {
                if (mSeekbar != null) {
                    mSeekbar.setProgress(0);
                }
                Utility.showToastForError(mActivity);
                Utility.printLog("UpdateOrderStatus", "updateAptStatusHandler exception : " + e);
                e.printStackTrace();
            }
        } else {
            Utility.printLog("UpdateOrderStatus", "updateAptStatusHandler rcvdJsonResponse == null or empty");
        }


    }

    private void updateOrderStatusOnPubnub(String status) {
        // Status "8" is not written to the session, and "14" is not published here, e.g. "14" only
        // updates the session, while "8" is published but not stored.
        if (!status.equals("8")) {
            sessionMgr.setDriverStatusOnBooking(status);
        }

        if (!status.equals("14")) {
            MyPubnub.getInstance(mActivity).publishOrderStatus(sessionMgr.getOrderIdChannel(), status, "");
        }
    }


}
