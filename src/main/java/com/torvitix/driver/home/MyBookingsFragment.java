/*
 * Shows the driver's booking history in a list. onCreateView builds the RecyclerView around one
 * list owned by this fragment, then at once posts the session token and device id to the
 * booking-history service. Gson parses the JSON reply into AppointmentDetails. On success its
 * orders replace the list contents in place, the adapter is notified, and the empty-state label is
 * shown only when no orders came back. A progress dialog covers the request and is dismissed by
 * either callback and by onPause.
 */
package com.torvitix.driver.home;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torvitix.driver.R;
import com.torvitix.driver.adapters.MyBookingRVA;
import com.torvitix.driver.pojo.AppointmentDetails;
import com.torvitix.driver.pojo.Orderdata;
import com.torvitix.driver.utility.MyAlertDialogs;
import com.torvitix.driver.utility.MyProgressDialog;
import com.torvitix.driver.utility.OkHttp3Connection;
import com.torvitix.driver.utility.ServiceUrls;
import com.torvitix.driver.utility.SessionManager;
import com.torvitix.driver.utility.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver's delivered orders (booking history). A row opens the read-only invoice.
 */
public class MyBookingsFragment extends Fragment {

    private static final String TAG = "MyBookingsFragment";

    private SessionManager sessionMgr;
    private Typeface openSansRegular;
    private RecyclerView rvMyBookings;
    private TextView tvNoBookings;
    private MyBookingRVA myBookingRVA;
    /**
     * The adapter is given this same list object, so it is only cleared and refilled, never
     * reassigned; a new list would leave the adapter drawing the old one.
     */
    private ArrayList<Orderdata> orderdataArrayList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_my_bookings, container, false);
        sessionMgr = new SessionManager(getActivity());
        openSansRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf");
        orderdataArrayList = new ArrayList<>();

        tvNoBookings = (TextView) view.findViewById(R.id.tvNoBookings);
        tvNoBookings.setTypeface(openSansRegular);
        // Hidden at first so the empty message does not flash while the request runs; only a
        // successful reply can show it.
        tvNoBookings.setVisibility(View.GONE);

        rvMyBookings = (RecyclerView) view.findViewById(R.id.rvMyBookings);
        rvMyBookings.setLayoutManager(new LinearLayoutManager(getActivity()));
        myBookingRVA = new MyBookingRVA(getActivity(), R.layout.frag_my_bookings_cell, orderdataArrayList);
        rvMyBookings.setAdapter(myBookingRVA);

        // Runs on each view creation, so coming back to this fragment fetches the history again.
        getBookingHistory();
        return view;
    }

    private void getBookingHistory() {
        if (Utility.isNetworkAvailable(getActivity())) {
            MyProgressDialog.showProgressDialog(getActivity(), getString(R.string.pleaseWait));
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("sessionToken", sessionMgr.getSessionToken());
                jsonObject.put("DeviceId", sessionMgr.getDeviceId());
                // If put fails, the exception is only printed and the request still goes out with
                // whatever fields were added.
                Log.d(TAG, "getBookingHistory: " + jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            OkHttp3Connection.doOkHttp3Connection(ServiceUrls.GET_BOOKING_HISTORY,
                    OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Log.d(TAG, "onSuccess: booking history " + result);
                            MyProgressDialog.dismissProgressDialog();
                            // The reply can arrive after the fragment is detached, when
                            // getActivity would be null. Handling is then skipped, but the dialog
                            // is still dismissed above.
                            if (isAdded()) {
                                bookingHistoryHandler(result);
                            }
                        }

                        @Override
                        public void onError(String error) {
                            MyProgressDialog.dismissProgressDialog();
                            Utility.printLog(TAG, "onError booking history " + error);
                            if (isAdded()) {
                                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {
            MyAlertDialogs.adNotificationAlert(getActivity(), getString(R.string.oops), getString(R.string.noNetwork), false);
        }
    }

    private void bookingHistoryHandler(String rcvdJsonResponse) {
        if (rcvdJsonResponse == null || "".equals(rcvdJsonResponse)) {
            Utility.printLog(TAG, "bookingHistoryHandler rcvdJsonResponse == null or empty");
            return;
        }
        try {
            Gson gson = new Gson();
            AppointmentDetails appointmentDetails = gson.fromJson(rcvdJsonResponse, AppointmentDetails.class);
            int errFlag = appointmentDetails.getErrFlag();
            int errNum = appointmentDetails.getErrNum();
            String errMsg = appointmentDetails.getErrMsg();

            // errFlag 0 means success. 1 passes the server's errNum and errMsg to the shared API
            // error handler. Any other value gets a generic error toast.
            if (errFlag == 0) {
                orderdataArrayList.clear();
                // A null data field is treated like an empty list, so the old rows are cleared and
                // the empty label appears.
                if (appointmentDetails.getData() != null) {
                    orderdataArrayList.addAll(appointmentDetails.getData());
                }
                myBookingRVA.notifyDataSetChanged();
                if (orderdataArrayList.size() > 0) {
                    tvNoBookings.setVisibility(View.GONE);
                } else {
                    tvNoBookings.setVisibility(View.VISIBLE);
                }
            } else if (errFlag == 1) {
                Utility.apiErrorResponseHandler(getActivity(), errNum, errMsg, true);
            } else {
                Utility.showToastForError(getActivity());
            }
        } catch (Exception e) {
            Utility.printLog(TAG, "bookingHistoryHandler exception : " + e);
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the dialog when the screen is paused, so it does not stay over the next screen
        // while the request is still pending.
        MyProgressDialog.dismissProgressDialog();
    }
}
