/*
 * Lists the driver's current orders and sends a tap on a row to the screen for that order's next
 * step. onBindViewHolder fills each card and labels its status through getStatusLabel. It then
 * makes this adapter the click listener for the card and the call icon, with the holder as the
 * view tag. onClick reads the holder back from the tag to find the row and either opens the dialer
 * or picks an activity from the status. startNxtActivity writes that choice into the
 * SessionManager before launching.
 */
package com.torvitix.driver.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvitix.driver.R;
import com.torvitix.driver.home.InvoiceActivity;
import com.torvitix.driver.home.JobAcceptedActivity;
import com.torvitix.driver.home.OrderPickedActivity;
import com.torvitix.driver.home.ReachedStore;
import com.torvitix.driver.home.SignatureActivity;
import com.torvitix.driver.pojo.Orderdata;
import com.torvitix.driver.utility.SessionManager;
import com.torvitix.driver.utility.Utility;
import com.torvitix.driver.utility.VariableConstants;

import java.util.ArrayList;

/**
 * <h>CurrentJobsRVA class</h>
 * jis fragment me current jobs hai uski recyclerview adapter
 */
public class CurrentJobsRVA extends RecyclerView.Adapter<CurrentJobsRVA.ViewHolder> implements View.OnClickListener {


    /**
     * Backing list, read by position on every bind and click, so it must hold the items the
     * adapter last reported.
     */
    private ArrayList<Orderdata> orderdataArrayList;
    /**
     * Held as an Activity rather than a plain Context because startNxtActivity calls
     * overridePendingTransition after launching.
     */
    private Activity context;
    private boolean isAcceptedBooking;
    /**
     * Created once per adapter. It supplies the signature flag used for status "12" and receives
     * the booking status and order id before each launch.
     */
    private SessionManager sessionManager;

    public CurrentJobsRVA(Activity context, ArrayList<Orderdata> orderdataArrayList, boolean isAcceptedBooking) {
        this.context = context;
        this.orderdataArrayList = orderdataArrayList;
        this.isAcceptedBooking = isAcceptedBooking;
        sessionManager = new SessionManager(context);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvCustomerName, tvOrderStatus, tvTime, tvPickupAddress, tvDeliveryAddress, tvOrderid;
        LinearLayout llJob;
        RelativeLayout rlOrderType;
        ImageView ivCall;

        private ViewHolder(View itemView) {
            super(itemView);
            tvCustomerName = itemView.findViewById(R.id.tvCustomerName);
            tvOrderStatus = itemView.findViewById(R.id.tvOrderStatus);
            tvTime = itemView.findViewById(R.id.tvTime);
            tvPickupAddress = itemView.findViewById(R.id.tvPickupAddress);
            tvDeliveryAddress = itemView.findViewById(R.id.tvDeliveryAddress);
            tvOrderid = itemView.findViewById(R.id.tvOrderid);
            llJob = itemView.findViewById(R.id.llJob);
            rlOrderType = itemView.findViewById(R.id.rlOrderType);
            ivCall = itemView.findViewById(R.id.ivCall);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.single_row_job_list_card, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        holder.tvCustomerName.setText(orderdataArrayList.get(position).getCustomerName());
        holder.tvTime.setText(Utility.convertDateTo12HourMonthName(orderdataArrayList.get(position).getOrder_datetime()));
        holder.tvPickupAddress.setText(orderdataArrayList.get(position).getStoreName() + "\n" +
                orderdataArrayList.get(position).getStoreaddress());
        holder.tvDeliveryAddress.setText(orderdataArrayList.get(position).getAddress1());
        holder.tvOrderStatus.setText(getStatusLabel(orderdataArrayList.get(position).getStatus()));
        holder.tvOrderid.setText(context.getString(R.string.orderid) + " " + orderdataArrayList.get(position).getOrderseqId());
        // The adapter itself is the one listener for every row. Tagging each view with its holder
        // lets onClick recover the tapped row without a new listener per bind.
        holder.llJob.setOnClickListener(this);
        holder.llJob.setTag(holder);
        holder.ivCall.setOnClickListener(this);
        holder.ivCall.setTag(holder);
    }

    @Override
    public void onClick(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // getAdapterPosition gives the holder's current place in the adapter, which stays correct
        // after items move, unlike the position captured at bind time.
        int position = holder.getAdapterPosition();
        switch (view.getId()) {
            case R.id.ivCall:
                // ACTION_DIAL only opens the dialer with the number filled in and places no call
                // by itself.
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + orderdataArrayList.get(position).getPhone()));
                context.startActivity(dialIntent);
                break;
            case R.id.llJob:
                // Status must not be null. The order runs 7, 10, 11 and then 12 for the steps
                // after acceptance. Any other status opens nothing. Keep this routing in step with
                // getStatusLabel so the label matches the screen that opens.
                switch (orderdataArrayList.get(position).getStatus()) {
                    case "7":
                        startNxtActivity(JobAcceptedActivity.class, orderdataArrayList.get(position), position);
                        break;
                    case "10":
                        startNxtActivity(ReachedStore.class, orderdataArrayList.get(position), position);
                        break;
                    case "11":
                        startNxtActivity(OrderPickedActivity.class, orderdataArrayList.get(position), position);
                        break;
                    case "12":
                        // With the signature flag set the row opens SignatureActivity, otherwise
                        // InvoiceActivity. This matches the two labels getStatusLabel gives for
                        // "12".
                        if (sessionManager.getIsSignatureTaken())
                            startNxtActivity(SignatureActivity.class, orderdataArrayList.get(position), position);
                        else
                            startNxtActivity(InvoiceActivity.class, orderdataArrayList.get(position), position);

                        break;
                }


                break;
            default:
                break;
        }
    }

    /**
     * <h>startNxtActivity method</h>
     * Stores the booking status and order channel in the session and opens the given activity
     * with the order details.
     *
     * @param nxtActivityClass   activity to open
     * @param appointmentdetails selected order
     * @param position           position of the order in the list
     */
    private void startNxtActivity(Class nxtActivityClass, Orderdata appointmentdetails, int position) {
        // These session values are written before startActivity, so they are already in place when
        // the new screen starts.
        sessionManager.setDriverStatusOnBooking(appointmentdetails.getStatus());
        sessionManager.setOrderIdChannel(appointmentdetails.getOrderId());
        // Sets a shared static flag to true on every launch from this list, and nothing here
        // resets it.
        VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = true;

        Bundle nxtActivityBundle = new Bundle();
        // isFromBookings false marks a launch from the current-jobs list, and position is the
        // adapter index taken at click time.
        nxtActivityBundle.putBoolean("isFromBookings", false);
        nxtActivityBundle.putInt("position", position);
        nxtActivityBundle.putSerializable("appointmentDetails", appointmentdetails);
        Intent intent = new Intent(context, nxtActivityClass);
        intent.putExtras(nxtActivityBundle);
        context.startActivity(intent);
        // Must follow startActivity, because the open and close animations apply to the transition
        // that was just started.
        context.overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);

    }

    @Override
    public int getItemCount() {
        return orderdataArrayList.size();
    }

    /**
     * Maps an order status to its label. Statuses other than 7, 10, 11 and 12 give an empty
     * string, and a null status throws, since a switch on a String dereferences it.
     */
    private String getStatusLabel(String status) {
        String returnStatus = "";
        switch (status) {
            case "7":
                returnStatus = context.getString(R.string.accepted);
                break;
            case "10":
                returnStatus = context.getString(R.string.reachedStoreSmall);
                break;
            case "11":
                returnStatus = context.getString(R.string.orderPickedSmall);
                break;
            // For "12" the label follows the same signature flag onClick uses: a true flag gives
            // the reachedDestination text, and a false flag gives the invoice text.
            case "12":
                if (sessionManager.getIsSignatureTaken())
                    returnStatus = context.getString(R.string.reachedDestination);
                else
                    returnStatus = context.getString(R.string.invoiceSmall);
                break;
        }
        return returnStatus;
    }
}
