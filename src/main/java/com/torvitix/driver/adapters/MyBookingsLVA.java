/*
 * ListView adapter for past orders, filling a booking card row with store, addresses, booking id,
 * start time, duration, delivery fee and cart total. getView caches a ViewHolder in each row's
 * tag. Because of that, the view lookups and typeface setup run only when a row is first inflated,
 * and recycled rows only have their text reset. getTimeFormat separately turns a numeric string
 * into a text of hours, minutes and seconds.
 */
package com.torvitix.driver.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torvitix.driver.R;
import com.torvitix.driver.pojo.Orderdata;
import com.torvitix.driver.utility.Utility;

import java.util.ArrayList;

public class MyBookingsLVA extends ArrayAdapter<Orderdata> {

        /**
         * The same list is handed to the superclass, and getCount and getItem read from this
         * reference.
         */
        private ArrayList<Orderdata> orderdatas;
        private Typeface openSansRegular;
        private Context mContext;

        public MyBookingsLVA(Context context, int resource, ArrayList<Orderdata> orderdatas) {
            super(context, R.layout.frag_my_bookings_cell, orderdatas);
            mContext = context;
            this.orderdatas = orderdatas;
            openSansRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
        }

        @Override
        public int getCount() {
            return orderdatas.size();
        }

        @Override
        public Orderdata getItem(int position) {
            return orderdatas.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final Orderdata orderdata = orderdatas.get(position);

            // A convertView with no tag is treated like a missing one and inflated fresh, because
            // the rest of the method relies on the cached holder.
            if (null == convertView || null == convertView.getTag()) {
                holder = new ViewHolder();

                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.frag_my_bookings_cell, parent, false);


                holder.tvStoreNameMyBookings = (TextView) convertView.findViewById(R.id.tvStoreNameMyBookings);
                holder.tvStoreNameMyBookings.setTypeface(openSansRegular);
                holder.tvStoreAdrsMyBookings = (TextView) convertView.findViewById(R.id.tvStoreAdrsMyBookings);
                holder.tvStoreAdrsMyBookings.setTypeface(openSansRegular);
                holder.tvDropUpAdrsMyBookings = (TextView) convertView.findViewById(R.id.tvDropUpAdrsMyBookings);
                holder.tvDropUpAdrsMyBookings.setTypeface(openSansRegular);
                holder.tvBookingIdMyBookings = (TextView) convertView.findViewById(R.id.tvBookingIdMyBookings);
                holder.tvBookingIdMyBookings.setTypeface(openSansRegular);
                holder.tvTimeMyBookings = (TextView) convertView.findViewById(R.id.tvTimeMyBookings);
                holder.tvTimeMyBookings.setTypeface(openSansRegular);
                holder.tvDurationMyBookings = (TextView) convertView.findViewById(R.id.tvDurationMyBookings);
                holder.tvDurationMyBookings.setTypeface(openSansRegular);
                holder.tvDeliverFeeMyBookings = (TextView) convertView.findViewById(R.id.tvDeliverFeeMyBookings);
                holder.tvDeliverFeeMyBookings.setTypeface(openSansRegular);
                holder.tvDeliveryFeeTitleMyBookings = (TextView) convertView.findViewById(R.id.tvDeliveryFeeTitleMyBookings);
                holder.tvDeliveryFeeTitleMyBookings.setTypeface(openSansRegular);
                holder.tvCartTotalTitleMyBookings = (TextView) convertView.findViewById(R.id.tvCartTotalTitleMyBookings);
                holder.tvCartTotalTitleMyBookings.setTypeface(openSansRegular);
                holder.tvCartTotalMyBookings = (TextView) convertView.findViewById(R.id.tvCartTotalMyBookings);
                holder.tvCartTotalMyBookings.setTypeface(openSansRegular);
                // Storing the holder as the tag is what lets a recycled row skip the findViewById
                // and setTypeface calls above.
                convertView.setTag(holder);

            } else
                holder = (ViewHolder) convertView.getTag();


            holder.tvStoreNameMyBookings.setText(orderdata.getStoreName());
            holder.tvStoreAdrsMyBookings.setText(orderdata.getStoreaddress());
            holder.tvDropUpAdrsMyBookings.setText(orderdata.getAddress1());

            holder.tvBookingIdMyBookings.setText(mContext.getResources().getString(R.string.bookingID) + ": " + orderdata.getOrderseqId());


            holder.tvTimeMyBookings.setText(Utility.convertDateTo12HourFormat(orderdata.getStartedDate()));
            Log.d("dev", "getView: " + orderdata.getDeliveredDate());

            holder.tvDurationMyBookings.setText(Utility.calculateTimeDifference(orderdata.getStartedDate(),
                    orderdata.getDeliveredDate()));

            // Both amounts get a " SAR  " prefix with the price formatted by Utility. The subtotal
            // is converted with toString, so a null subtotal throws on the next line.
            holder.tvDeliverFeeMyBookings.setText(" SAR  " + Utility.getFormattedPrice(orderdata.getDeliverycharge()));
            holder.tvCartTotalMyBookings.setText(" SAR  " + Utility.getFormattedPrice(orderdata.getSubtotal_amount().toString()));

            return convertView;
        }

        private class ViewHolder {
            TextView tvStoreNameMyBookings, tvStoreAdrsMyBookings, tvDropUpAdrsMyBookings,
                    tvBookingIdMyBookings, tvTimeMyBookings, tvDurationMyBookings, tvDeliverFeeMyBookings,
                    tvDeliveryFeeTitleMyBookings, tvCartTotalTitleMyBookings, tvCartTotalMyBookings;
        }


        /**
         * Parses the string as a double, multiplies it by 1000, truncates the result to a long and
         * splits it into hours, minutes and seconds. For "2" this gives 2000, so seconds 20,
         * minutes 33 and hours 0, and the text "0 h 33 m 20 s ". A value of zero or less returns
         * the input unchanged, and a non-numeric string throws NumberFormatException.
         */
        public String getTimeFormat(String time) {

            double time_double = Double.parseDouble(time) * 1000;
            long time_sec = (long) time_double;

            if (time_sec > 0)

            {
                long seconds = time_sec % 60;
                long minutes = (time_sec / 60) % 60;
                // Hours wrap at 24, so whole days are dropped. For example, 90000 gives 90000/3600
                // = 25, then 25 % 24 = 1, which produces "1 h 0 m 0 s ".
                long hours = (time_sec / (60 * 60)) % 24;
                time = hours + " h " + minutes + " m " + seconds + " s ";
            }

            return time;
        }

    }
