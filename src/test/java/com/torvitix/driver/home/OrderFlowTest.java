/*
 * Robolectric tests that walk an order through the driver's screens against the StubServer. They
 * cover accepting and rejecting an offer in the new-job alert, an expired offer, the sliders of
 * JobAcceptedActivity and OrderPickedActivity, a status change the server refuses, and the
 * signature upload. The static helpers are package-private so other tests can share them. loggedIn
 * prepares server and login; launch and open start a screen with the server's order and the
 * session values that screen reads; slide finishes a drag; nextScreen, alertShown and
 * waitUntilFinishing idle until an asynchronous server round trip shows its effect. Each test then
 * checks the server's order status and the session.
 */
package com.torvitix.driver.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torvitix.driver.R;
import com.torvitix.driver.TestSupport;
import com.torvitix.driver.pojo.NewBookingData;
import com.torvitix.driver.pojo.Orderdata;
import com.torvitix.driver.utility.MyImageHandler;
import com.torvitix.driver.utility.MyPubnub;
import com.torvitix.driver.utility.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The order's statuses through the app's screens, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest {

    private StubServer server;
    private SessionManager session;

    /** A fresh backend replacement, no PubNub client, and the seed driver logged in. */
    static StubServer loggedIn() throws Exception {
        StubServer server = TestSupport.freshServer();
        MyPubnub.getInstance(RuntimeEnvironment.getApplication()).stopPubnub();
        TestSupport.loginAsSeedDriver();
        // Drains every pending started activity, so nextScreen later sees only the starts made by
        // the test itself.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the login screen's start of MainActivity
        }
        return server;
    }

    @Before
    public void setUp() throws Exception {
        server = loggedIn();
        session = new SessionManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        MyPubnub.getInstance(RuntimeEnvironment.getApplication()).stopPubnub();
    }

    /** The booking as MyPubnub hands it on (the a=21 message), started as HomeFragment starts the alert. */
    private NewJobAlertActivity offer(long offeredAt) {
        // Publishes an offer on the driver's channel stamped with offeredAt, then parses the last
        // message on that channel as the booking.
        server.offerBooking(TestSupport.SEED_DRIVER_ID, offeredAt);
        List<String> sent = server.published(TestSupport.SEED_DRIVER_ID);
        NewBookingData booking = new Gson().fromJson(sent.get(sent.size() - 1), NewBookingData.class);
        // Tests read the order id back from the session to query the server's status.
        session.setOrderIdChannel(booking.getOrderid());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewJobAlertActivity.class);
        intent.putExtra("new", booking);
        return Robolectric.buildActivity(NewJobAlertActivity.class, intent).setup().get();
    }

    /** A screen opened with the server's order as CurrentJobsRVA.startNxtActivity opens it. */
    static <T extends Activity> T open(StubServer server, Class<T> screen, String orderId, int position) {
        return launch(server, screen, orderId, position).get();
    }

    static <T extends Activity> ActivityController<T> launch(StubServer server, Class<T> screen, String orderId, int position) {
        // The order is the server's current copy, so the screen sees the same status the server
        // holds.
        Orderdata order = new Gson().fromJson(server.order(orderId).toString(), Orderdata.class);
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        // The session's status and order id are set before the screen starts, as the screens read
        // them.
        session.setDriverStatusOnBooking(order.getStatus());
        session.setOrderIdChannel(order.getOrderId());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("isFromBookings", false);
        intent.putExtra("position", position);
        intent.putExtra("appointmentDetails", order);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    static void slide(SeekBar bar) {
        // setProgress does not call onStopTrackingTouch, so the listener is called directly after
        // moving the bar to 90, a completed slide.
        bar.setProgress(90);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    static Intent nextScreen(final Activity activity) throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Peeking leaves the intent queued for the get that follows.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    static AlertDialog alertShown() throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // ProgressDialog is a subclass of AlertDialog, so it is excluded to wait for a
                // real alert rather than a loading spinner.
                return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void waitUntilFinishing(final Activity activity) throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    @Test
    public void acceptingAnOfferedBookingMovesItTo7AndStampsTheAcceptTime() throws Exception {
        NewJobAlertActivity alert = offer(System.currentTimeMillis());

        alert.findViewById(R.id.btnAcceptNewJob).performClick();
        waitUntilFinishing(alert);

        assertEquals("7", server.orderStatus(session.getOrderIdChannel()));
        assertEquals("7", session.getDriverStatusOnBooking());
        // The accept time is stamped in the form yyyy-MM-dd HH:mm:ss.
        assertTrue(session.getJobAcceptedTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void rejectingAnOfferedBookingMovesItTo8() throws Exception {
        NewJobAlertActivity alert = offer(System.currentTimeMillis());

        alert.findViewById(R.id.btnRejectNewJob).performClick();
        waitUntilFinishing(alert);

        assertEquals("8", server.orderStatus(session.getOrderIdChannel()));
        // Rejecting clears the session's booking status.
        assertEquals("", session.getDriverStatusOnBooking());
    }

    @Test
    public void acceptingAnExpiredBookingShowsRequestExpiredAndOkClosesTheAlert() throws Exception {
        // An offer stamped 60 seconds ago, which the server treats as expired.
        NewJobAlertActivity alert = offer(System.currentTimeMillis() - 60000);

        alert.findViewById(R.id.btnAcceptNewJob).performClick();
        AlertDialog expired = alertShown();

        assertEquals(alert.getString(R.string.requestExiper), shadowOf(expired).getTitle().toString());
        // The alert stays open until the dialog's OK button is pressed.
        assertEquals("expired", server.orderStatus(session.getOrderIdChannel()));
        assertFalse(alert.isFinishing());
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.isFinishing());
    }

    @Test
    public void jobAcceptedShowsTheOrderAndTheSliderSends10AndOpensReachedStore() throws Exception {
        JobAcceptedActivity accepted = open(server, JobAcceptedActivity.class, "O5001", 0);
        assertEquals("Cedar Grill", ((TextView) accepted.findViewById(R.id.tvStoreNameJobAcpt)).getText().toString());
        assertEquals("Lina Haddad", ((TextView) accepted.findViewById(R.id.tvCstmrNameJobAcpt)).getText().toString());

        slide((SeekBar) accepted.findViewById(R.id.seekBarJobAcpt));
        Intent next = nextScreen(accepted);

        // The slider's request moves the server's order to 10 before ReachedStore opens.
        assertEquals("10", server.orderStatus("O5001"));
        assertEquals(ReachedStore.class.getName(), next.getComponent().getClassName());
        assertEquals("O5001", ((Orderdata) next.getSerializableExtra("appointmentDetails")).getOrderId());
        assertEquals("10", session.getDriverStatusOnBooking());
        assertTrue(accepted.isFinishing());
    }

    @Test
    public void orderPickedSliderSends12AndOpensTheLiveInvoice() throws Exception {
        OrderPickedActivity picked = open(server, OrderPickedActivity.class, "O5003", 2);

        slide((SeekBar) picked.findViewById(R.id.seekBarOrderPicked));
        Intent next = nextScreen(picked);

        assertEquals("12", server.orderStatus("O5003"));
        assertEquals(InvoiceActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("isFromBookings", true));
        assertTrue(picked.isFinishing());
    }

    @Test
    public void aRefusedStatusPutsTheSliderBackAndShowsTheServersMessage() throws Exception {
        // O5001 is at status 7, so sliding it from the order-picked screen is refused, and the
        // server keeps 7.
        OrderPickedActivity picked = open(server, OrderPickedActivity.class, "O5001", 0);
        SeekBar bar = picked.findViewById(R.id.seekBarOrderPicked);

        slide(bar);
        AlertDialog refused = alertShown();

        assertEquals("7", server.orderStatus("O5001"));
        assertTrue(shadowOf(refused).getMessage().toString().startsWith("Cannot move order O5001"));
        // On refusal the slider returns to 0 and no next screen is started.
        assertEquals(0, bar.getProgress());
        assertNull(shadowOf(picked).getNextStartedActivity());
        assertFalse(picked.isFinishing());
    }

    @Test
    public void drawnSignatureIsUploadedStatus14SentAndTheBookingCleared() throws Exception {
        SignatureActivity signature = open(server, SignatureActivity.class, "O5004", 3);
        View save = signature.findViewById(R.id.save_button);
        View pad = signature.findViewById(R.id.signature_pad);
        // Save stays disabled until something has been drawn.
        assertFalse(save.isEnabled());

        // The pad needs a size so the touch coordinates fall inside it.
        pad.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 400, 300);
        long t = 0;
        // One stroke: down at (50,50), ten moves of (25,15) each ending at (300,200), then up
        // there.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 50 + 25 * i, 50 + 15 * i, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 300, 200, 0));
        assertTrue(save.isEnabled());

        // While the object store cannot be reached the order stays at its status and the error is shown.
        String storeEndpoint = System.getProperty("driver.s3.endpoint");
        // Loopback port 1, where nothing listens, makes the first save fail to reach the object
        // store.
        System.setProperty("driver.s3.endpoint", "http://127.0.0.1:1/s3/");
        try {
            save.performClick();
            TestSupport.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowToast.getTextOfLatestToast() != null;
                }
            });
        } finally {
            System.setProperty("driver.s3.endpoint", storeEndpoint);
        }
        // The failed upload leaves the order at 12 and the screen open.
        assertEquals("12", server.orderStatus("O5004"));
        assertFalse(signature.isFinishing());

        // The second save runs with the endpoint restored.
        save.performClick();
        waitUntilFinishing(signature);

        assertEquals("14", server.orderStatus("O5004"));
        assertTrue(server.order("O5004").get("customerSign").getAsString().endsWith("signatures/105004.jpg"));
        // The stored object may appear after the screen finishes, so this waits for it.
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.storedObject("example-bucket", "signatures/105004.jpg") != null;
            }
        });
        byte[] stored = server.storedObject("example-bucket", "signatures/105004.jpg");
        File jpg = new File(MyImageHandler.getInstance().getAlbumStorageDir(signature, "DriverApp/Media/Images/Signatures", true), "105004.jpg");
        // The uploaded bytes must equal the JPEG saved locally.
        assertArrayEquals(Files.readAllBytes(jpg.toPath()), stored);
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, stored[0]);
        assertEquals((byte) 0xD8, stored[1]);
        // A successful signature clears the session's order id and booking status.
        assertEquals("", session.getOrderIdChannel());
        assertEquals("", session.getDriverStatusOnBooking());
    }
}
