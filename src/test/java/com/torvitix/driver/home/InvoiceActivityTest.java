/*
 * Robolectric tests of InvoiceActivity opened with an Orderdata parsed by Gson, either read-only
 * from the bookings history or live for the current job. The history test checks the ordered and
 * delivered times, the duration, the item and add-on rows, the charges, the total and the payment
 * label. The live test checks that the ordered time comes from the session's job-accepted time and
 * that a free-delivery flag zeroes the delivery charge and leaves it out of the total. It also
 * checks that tapping the sign bar starts SignatureActivity, records status 14 in the session and
 * finishes the invoice.
 */
package com.torvitix.driver.home;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torvitix.driver.R;
import com.torvitix.driver.pojo.Orderdata;
import com.torvitix.driver.utility.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InvoiceActivityTest {

    /**
     * Package-private and static so other tests can build the same order; only freeDeliveryflag
     * varies. Gson reads leniently, so the unquoted names and single-quoted strings parse. The one
     * item is 2 portions at 5.00 with one 1.5 add-on.
     */
    static Orderdata order(String freeDelivery) {
        return new Gson().fromJson("{orderId:'o1',orderseqId:'1001',customerName:'Sara',storeName:'Pizza Place',"
                + "storeaddress:'1 Main St',address1:'5 Elm St',address2:'Flat 2',status:'12',paymentType:1,dispatch:0,"
                + "startedDate:'2026-12-17 09:40:00',deliveredDate:'2026-12-17 14:05:00',subtotal_amount:'13',"
                + "deliverycharge:'10',servicecharge:'5',tip_amount:'2',total_amount:'30',freeDeliveryflag:'" + freeDelivery + "',"
                + "menu:[{ItemName:'Pizza',PortionTitle:'Large',PortionQuantity:'2',PortionPrice:'5',"
                + "AddOns:[{Title:'Cheese',Price:'1.5',id:'a1'}]}]}", Orderdata.class);
    }

    private static InvoiceActivity open(Orderdata orderdata, boolean fromBookings) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvoiceActivity.class);
        // The order goes in as a serializable extra under the key the activity reads, and
        // isFromBookings selects history or live mode.
        intent.putExtra("appointmentDetails", orderdata);
        intent.putExtra("isFromBookings", fromBookings);
        return Robolectric.buildActivity(InvoiceActivity.class, intent).setup().get();
    }

    private static String text(InvoiceActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void historyInvoiceShowsItemsChargesTotalAndOrderTimes() {
        InvoiceActivity invoice = open(order("0"), true);

        // In history mode the signature bar is hidden.
        assertEquals(View.GONE, invoice.findViewById(R.id.rlAbarSignInvoice).getVisibility());
        assertEquals("09:40 AM", text(invoice, R.id.tvOrderedAtInvoice));
        assertEquals("2:05 PM", text(invoice, R.id.tvDeliverdAtInvoice));
        // From 09:40:00 to 14:05:00 is 4 hours 25 minutes, shown as 04:25:00.
        assertEquals("04:25:00", text(invoice, R.id.tvDurationInvoice));
        LinearLayout items = invoice.findViewById(R.id.llItemContainerInvoice);
        // One row for the item and one for its add-on.
        assertEquals(2, items.getChildCount());
        assertEquals("Pizza 2x5.00 (Large)", ((TextView) items.getChildAt(0).findViewById(R.id.tvItemNameInvoice)).getText().toString());
        // The add-on row multiplies the 1.5 add-on price by the item quantity 2, giving 3.00.
        assertEquals("SAR 3.00", ((TextView) items.getChildAt(1).findViewById(R.id.tvItemPriceInvoice)).getText().toString());
        assertEquals("SAR 10.00", text(invoice, R.id.tvDeliveryCgargePriceInvoice));
        // The total is total_amount as given, which equals 13 subtotal + 10 delivery + 5 service +
        // 2 tip.
        assertEquals("SAR 30.00", text(invoice, R.id.tvTotalPriceInvoice));
        // paymentType 1 is shown with the card string.
        assertEquals(invoice.getString(R.string.card), text(invoice, R.id.tvPaymentType));

        // A JSON round trip rewrites the started time to 00:05, checking that hour 0 shows as 12
        // AM, not 00.
        Orderdata afterMidnight = new Gson().fromJson(new Gson().toJson(order("0")).replace("09:40", "00:05"), Orderdata.class);
        assertEquals("12:05 AM", text(open(afterMidnight, true), R.id.tvOrderedAtInvoice));
    }

    @Test
    public void liveInvoiceLeavesFreeDeliveryOutOfTheTotalAndOpensSignature() {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        // A live invoice takes the ordered time from this session value, not from the order's
        // startedDate.
        session.setJobAcceptedTime("2026-12-17 12:05:00");
        InvoiceActivity invoice = open(order("1"), false);

        assertEquals("12:05 PM", text(invoice, R.id.tvOrderedAtInvoice));   // noon is PM
        // With freeDeliveryflag "1" the delivery charge shows 0.00 and the total drops from 30 to
        // 20.
        assertEquals("SAR 0.00", text(invoice, R.id.tvDeliveryCgargePriceInvoice));
        assertEquals("SAR 20.00", text(invoice, R.id.tvTotalPriceInvoice));

        invoice.findViewById(R.id.rlAbarSignInvoice).performClick();
        Intent next = shadowOf(invoice).getNextStartedActivity();
        assertEquals(SignatureActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(session.getIsSignatureTaken());
        // Opening the signature screen also sets the session's booking status to 14 and its
        // signature-taken flag.
        assertEquals("14", session.getDriverStatusOnBooking());
        assertTrue(invoice.isFinishing());
    }
}
