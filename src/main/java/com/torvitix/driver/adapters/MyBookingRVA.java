/*
 * Shows the driver's past orders as cards with store, drop-off address, booking id, start time,
 * trip duration, delivery fee and cart total. Each bind formats values through Utility, applies
 * the free-delivery rule to the fee, and attaches a click that opens InvoiceActivity with the
 * order. The view holder is an inner class, so it can apply the adapter's typeface to its text
 * views once, when it is created.
 */
package com.torvitix.driver.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvitix.driver.R;
import com.torvitix.driver.home.InvoiceActivity;
import com.torvitix.driver.pojo.Orderdata;
import com.torvitix.driver.utility.Utility;

import java.util.ArrayList;

public class MyBookingRVA extends RecyclerView.Adapter<MyBookingRVA.ViewHolder> {

    private ArrayList<Orderdata> orderdatas;
    private Typeface openSansRegular;
    private Context mContext;

    public MyBookingRVA(Context context, int resource, ArrayList<Orderdata> orderdatas) {
        mContext = context;
        this.orderdatas = orderdatas;
        // The font is read from assets once here and shared by every holder.
        openSansRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_my_bookings_cell, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final Orderdata orderdata = orderdatas.get(position);


        holder.tvStoreNameMyBookings.setText(orderdata.getStoreName());
        holder.tvStoreAdrsMyBookings.setText(orderdata.getStoreaddress());
        holder.tvDropUpAdrsMyBookings.setText(orderdata.getAddress1());

        // Booking id text is the localized label, a colon, a space and the order's sequence id.
        holder.tvBookingIdMyBookings.setText(mContext.getResources().getString(R.string.bookingID) + ": " + orderdata.getOrderseqId());


        holder.tvTimeMyBookings.setText(Utility.convertDateTo12HourFormat(orderdata.getStartedDate()));
        Log.d("dev", "getView: " + orderdata.getDeliveredDate());

        // Duration comes from Utility.calculateTimeDifference on the started and delivered dates,
        // and its format is decided there.
        holder.tvDurationMyBookings.setText(Utility.calculateTimeDifference(orderdata.getStartedDate(),
                orderdata.getDeliveredDate()));

        // Both amounts get the same " SAR  " prefix with the price formatted by Utility. The
        // subtotal goes through toString first, so a null subtotal throws here.
        holder.tvDeliverFeeMyBookings.setText(" SAR  " + Utility.getFormattedPrice(orderdata.getDeliverycharge()));
        holder.tvCartTotalMyBookings.setText(" SAR  " + Utility.getFormattedPrice(orderdata.getSubtotal_amount().toString()));

        // Must run after the fee is set above. A free-delivery flag of "1" replaces the formatted
        // charge with "0.00", while null or any other flag keeps it. The null check comes first so
        // equals is never called on null.
        if (null != orderdata.getFreeDeliveryflag() && orderdata.getFreeDeliveryflag().equals("1")) {
            holder.tvDeliverFeeMyBookings.setText(" SAR  " + "0.00");
        }

        // A new listener replaces the old one on every bind. The order is captured in a final
        // local, so a tap opens the order most recently bound to this holder.
        holder.appointmentitemmainlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle nxtActivityBundle = new Bundle();
                // isFromBookings true marks a launch from this history list. No position is
                // passed, unlike the launches from CurrentJobsRVA.
                nxtActivityBundle.putBoolean("isFromBookings", true);
                nxtActivityBundle.putSerializable("appointmentDetails", orderdata);

                Intent intent = new Intent(mContext, InvoiceActivity.class);
                intent.putExtras(nxtActivityBundle);
                mContext.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return orderdatas.size();
    }

    /**
     * Non-static so it can reach the adapter's openSansRegular field. Each holder sets the
     * typeface on its text views once rather than on every bind.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvStoreNameMyBookings, tvStoreAdrsMyBookings, tvDropUpAdrsMyBookings,
                tvBookingIdMyBookings, tvTimeMyBookings, tvDurationMyBookings, tvDeliverFeeMyBookings,
                tvDeliveryFeeTitleMyBookings, tvCartTotalTitleMyBookings, tvCartTotalMyBookings;
        RelativeLayout appointmentitemmainlayout;

        public ViewHolder(View itemView) {
            super(itemView);
            tvStoreNameMyBookings = itemView.findViewById(R.id.tvStoreNameMyBookings);
            tvStoreNameMyBookings.setTypeface(openSansRegular);
            tvStoreAdrsMyBookings = itemView.findViewById(R.id.tvStoreAdrsMyBookings);
            tvStoreAdrsMyBookings.setTypeface(openSansRegular);
            tvDropUpAdrsMyBookings = itemView.findViewById(R.id.tvDropUpAdrsMyBookings);
            tvDropUpAdrsMyBookings.setTypeface(openSansRegular);
            tvBookingIdMyBookings = itemView.findViewById(R.id.tvBookingIdMyBookings);
            tvBookingIdMyBookings.setTypeface(openSansRegular);
            tvTimeMyBookings = itemView.findViewById(R.id.tvTimeMyBookings);
            tvTimeMyBookings.setTypeface(openSansRegular);
            tvDurationMyBookings = itemView.findViewById(R.id.tvDurationMyBookings);
            tvDurationMyBookings.setTypeface(openSansRegular);
            tvDeliverFeeMyBookings = itemView.findViewById(R.id.tvDeliverFeeMyBookings);
            tvDeliverFeeMyBookings.setTypeface(openSansRegular);
            tvDeliveryFeeTitleMyBookings = itemView.findViewById(R.id.tvDeliveryFeeTitleMyBookings);
            tvDeliveryFeeTitleMyBookings.setTypeface(openSansRegular);
            tvCartTotalTitleMyBookings = itemView.findViewById(R.id.tvCartTotalTitleMyBookings);
            tvCartTotalTitleMyBookings.setTypeface(openSansRegular);
            tvCartTotalMyBookings = itemView.findViewById(R.id.tvCartTotalMyBookings);
            tvCartTotalMyBookings.setTypeface(openSansRegular);
            appointmentitemmainlayout = itemView.findViewById(R.id.appointmentitemmainlayout);
        }
    }


}
