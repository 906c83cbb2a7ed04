/*
 * Drives the ReachedStore screen for order O5002 against a logged-in StubServer, checking what it
 * shows, how edits change the total, and what each action leaves on the server. Each test starts
 * from setUp, which launches the screen with the order and registers a playable notification
 * sound; tearDown stops the shared MyPubnub client so the next test starts without it. The helpers
 * row, text and total read the item rows and the total from the views. saveAfterAddingOneRice is
 * the shared path for tests that need a saved edit: it enters edit mode, adds one rice bag, saves,
 * and waits until the server has recorded the edit.
 */
package com.torvitix.driver.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torvitix.driver.R;
import com.torvitix.driver.TestSupport;
import com.torvitix.driver.utility.MyPubnub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** At the store (order O5002, status 10, second in the driver's list): items, edits, approval and status 11. */
@RunWith(RobolectricTestRunner.class)
public class ReachedStoreTest {

    private StubServer server;
    private ActivityController<ReachedStore> controller;
    private ReachedStore store;

    @Before
    public void setUp() throws Exception {
        server = OrderFlowTest.loggedIn();
        // a device with a notification sound, which the screen plays on the customer's approval
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(500, 0));
        controller = OrderFlowTest.launch(server, ReachedStore.class, "O5002", 1);
        store = controller.get();
    }

    @After
    public void tearDown() {
        MyPubnub.getInstance(RuntimeEnvironment.getApplication()).stopPubnub();
    }

    private LinearLayout row(int index) {
        // Item rows are the direct children of llMainItemsListArvdAtShop in list order, so after a
        // delete the indexes shift down, which the delete test relies on.
        return (LinearLayout) ((LinearLayout) store.findViewById(R.id.llMainItemsListArvdAtShop)).getChildAt(index);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The total is read through the decor view because text takes a View, and the activity is not
     * one.
     */
    private String total() {
        return text(store.getWindow().getDecorView(), R.id.tvTotalPriceArvdAtShop);
    }

    /**
     * The first click on tvEditSave turns edit mode on and the second saves. The wait ends only
     * when the server's editfromdriver for O5002 reads 1, so the save has arrived before the
     * caller checks the server.
     */
    private void saveAfterAddingOneRice() throws Exception {
        store.findViewById(R.id.tvEditSave).performClick();
        row(0).findViewById(R.id.tvIncQtyMainCatEt).performClick();
        store.findViewById(R.id.tvEditSave).performClick();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1".equals(server.order("O5002").get("editfromdriver").getAsString());
            }
        });
    }

    @Test
    public void showsItemsAddOnsAndPricesAsTheOrderHoldsThem() {
        assertEquals(2, ((LinearLayout) store.findViewById(R.id.llMainItemsListArvdAtShop)).getChildCount());
        assertEquals("Basmati Rice 5kg\n( Bag )", text(row(0), R.id.tvNameMainCatEt));
        assertEquals("32.00", text(row(0), R.id.etPriceMainCatEt));
        assertEquals("2", text(row(1), R.id.tvQtyMainCatEt));
        assertEquals("37.00", text(row(1), R.id.etPriceMainCatEt));
        LinearLayout addOn = (LinearLayout) ((LinearLayout) row(1).findViewById(R.id.llSubCatList)).getChildAt(0);
        assertEquals("Gift wrap", text(addOn, R.id.tvNameMainCatEt));
        assertEquals("4.00", text(addOn, R.id.etPriceMainCatEt));
        // The starting total 73.00 is 32.00 for the rice, plus 37.00 for the oil line, plus 4.00
        // for its add-on, so add-on prices are summed apart from their item's price.
        assertEquals("73.00", total());
    }

    @Test
    public void quantitiesAndATypedPriceChangeTheTotalAndTheSliderAsksToSaveFirst() throws Exception {
        store.findViewById(R.id.tvEditSave).performClick();

        // Raising the rice from 1 to 2 doubles its line price from 32.00 to 64.00 and lifts the
        // total from 73.00 to 105.00.
        row(0).findViewById(R.id.tvIncQtyMainCatEt).performClick();
        assertEquals("105.00", total());
        // Lowering the oil from 2 to 1 takes 20.50 off, which matches halving both the 37.00 line
        // (to 18.50) and its 4.00 add-on (to 2.00): 64.00 + 18.50 + 2.00 = 84.50.
        row(1).findViewById(R.id.tvDecQtyMainCatEt).performClick();
        assertEquals("84.50", total());
        // The field must take focus for the test to go on, and a lone dot typed into it leaves the
        // total where it was.
        EditText price = row(1).findViewById(R.id.etPriceMainCatEt);
        assertTrue(price.requestFocus());
        price.setText(".");
        assertEquals("84.50", total());
        // Typing 20 replaces the oil line price, giving 64.00 + 20.00 + 2.00 = 86.00, while the
        // rice line keeps its 64.00.
        price.setText("20");
        assertEquals("86.00", total());
        assertEquals("64.00", text(row(0), R.id.etPriceMainCatEt));
        EditText addOnPrice = ((LinearLayout) row(1).findViewById(R.id.llSubCatList)).getChildAt(0).findViewById(R.id.etPriceMainCatEt);
        addOnPrice.setText(".");
        assertEquals("86.00", total());

        // Sliding while the edit is unsaved only raises an alert, and the order stays at status 10
        // on the server.
        OrderFlowTest.slide((SeekBar) store.findViewById(R.id.seekBarChargeCustomer));
        assertEquals(store.getString(R.string.plsSavetheEditedOrder), shadowOf(OrderFlowTest.alertShown()).getMessage().toString());
        assertEquals("10", server.orderStatus("O5002"));
    }

    @Test
    public void deletingAnItemAsksFirstThenRemovesItFromTheTotal() {
        store.findViewById(R.id.tvEditSave).performClick();

        // Delete first opens a support-library confirmation, not the platform AlertDialog that
        // OrderFlowTest.alertShown reads, and the row count stays at 2 until it is confirmed.
        row(0).findViewById(R.id.tvDeltMainCatEt).performClick();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, ((LinearLayout) store.findViewById(R.id.llMainItemsListArvdAtShop)).getChildCount());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work queued by the confirm click finish before the rows
        // are counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ((LinearLayout) store.findViewById(R.id.llMainItemsListArvdAtShop)).getChildCount());
        assertEquals("Olive Oil 1L\n( Bottle )", text(row(0), R.id.tvNameMainCatEt));
        // With the rice gone, the total is the oil line and its add-on: 37.00 + 4.00 = 41.00.
        assertEquals("41.00", total());
    }

    @Test
    public void savedEditIsSentThenTheSliderWaitsForApprovalAndThenSends11() throws Exception {
        saveAfterAddingOneRice();
        JsonObject order = server.order("O5002");
        JsonArray menu = order.getAsJsonArray("menu");
        assertEquals("2", menu.get(0).getAsJsonObject().get("PortionQuantity").getAsString());
        assertEquals("Gift wrap", menu.get(1).getAsJsonObject().getAsJsonArray("AddOns").get(0).getAsJsonObject().get("Title").getAsString());
        // The saved subtotal 105.00 is 64.00 for two rice bags, plus 37.00, plus 4.00, the same as
        // the total shown on screen.
        assertEquals("105.00", order.get("subtotal_amount").getAsString());

        SeekBar bar = store.findViewById(R.id.seekBarChargeCustomer);
        OrderFlowTest.slide(bar);
        // Before the customer approves, sliding is refused with an alert, the bar snaps back to 0
        // and the status stays at 10.
        AlertDialog refused = OrderFlowTest.alertShown();
        assertEquals(store.getString(R.string.approvalRequired), shadowOf(refused).getMessage().toString());
        assertEquals(0, bar.getProgress());
        assertEquals("10", server.orderStatus("O5002"));

        // After the server records the approval, the test itself sends the action 26 broadcast on
        // com.jaiecom.driver.customercancel. Only then does sliding move the order to 11 and open
        // OrderPickedActivity.
        server.approveEdit("O5002");
        store.sendBroadcast(new Intent("com.jaiecom.driver.customercancel").putExtra("action", 26));
        shadowOf(Looper.getMainLooper()).idle();
        OrderFlowTest.slide(bar);
        Intent next = OrderFlowTest.nextScreen(store);

        assertEquals("11", server.orderStatus("O5002"));
        assertEquals(OrderPickedActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(store.isFinishing());
    }

    @Test
    public void comingBackReloadsTheOrderThroughGetDriverStatus() throws Exception {
        saveAfterAddingOneRice();
        server.approveEdit("O5002");

        // Running the activity through pause, stop, restart, start and resume makes the screen
        // load the order again, and the approval alert comes out of that reload.
        controller.pause().stop().restart().start().resume();
        AlertDialog approved = OrderFlowTest.alertShown();

        assertEquals(store.getString(R.string.approvedByCustomer), shadowOf(approved).getMessage().toString());
        assertEquals("2", text(row(0), R.id.tvQtyMainCatEt));
    }

    @Test
    public void cancellingAtTheStoreCancelsTheOrderOnTheServerAndClosesTheScreen() throws Exception {
        // Cancel in the action bar opens a reason dialog. The tvClientNotShow choice reaches the
        // server as cancelType 4, and the screen finishes only after the positive button of the
        // confirmation alert.
        store.findViewById(R.id.rlAbarCancelArvdAShop).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvClientNotShow).performClick();
        AlertDialog done = OrderFlowTest.alertShown();

        assertEquals("cancelled", server.orderStatus("O5002"));
        assertEquals("4", server.order("O5002").get("cancelType").getAsString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(store.isFinishing());
    }
}
