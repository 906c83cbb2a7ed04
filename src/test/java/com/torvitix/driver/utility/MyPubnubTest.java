/*
 * Checks MyPubnub, the app's shared PubNub client, against a StubServer that also answers PubNub
 * subscribe and publish requests. The tests cover joining and leaving channels, the handling of
 * driver-channel messages with their dialogs, notifications and broadcasts, and what gets
 * published about the driver. Because MyPubnub is a singleton reached through getInstance, setUp
 * and tearDown both stop it so no client carries over between tests. setUp also resets the two
 * VariableConstants flags the handlers read. Messages arrive over the network, so the helpers wait
 * with TestSupport.idleUntil and read results back from the server's presence counts and
 * published-message lists.
 */
package com.torvitix.driver.utility;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pubnub.api.PubNub;
import com.torvitix.driver.R;
import com.torvitix.driver.TestSupport;
import com.torvitix.driver.home.ReachedStore;
import com.torvitix.driver.pojo.Orderdata;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

/** MyPubnub through the real SDK against the PubNub replacement. */
@RunWith(RobolectricTestRunner.class)
public class MyPubnubTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        MyPubnub.getInstance(app).stopPubnub();
        TestSupport.loginAsSeedDriver();
        // Cancel, unassign and approve are handled only while this flag is true. The second test
        // shows that only one of them goes through before the flag must be raised again.
        VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = true;
        VariableConstants.IS_MESSAGE_RECEIVED_FROM_FCM = false;
    }

    @After
    public void tearDown() {
        MyPubnub.getInstance(app).stopPubnub();
    }

    private void subscribed(boolean on) throws Exception {
        if (on) {
            MyPubnub.getInstance(app).subscribe();
        }
        // on is copied into a final local for use inside the anonymous Callable.
        final boolean joined = on;
        // Joined means the server counts exactly one subscriber on both D1001 and driver_presence.
        // Left means a leave event was published on both presence channels.
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // a leave can race a long poll that joins again, so leaving is read from the leave events
                return joined ? server.occupancy("D1001") == 1 && server.occupancy("driver_presence") == 1
                        : left("D1001") && left("driver_presence");
            }
        });
    }

    private boolean left(String channel) {
        // Presence events go to the channel name with -pnpres appended. The check is a substring
        // match on the whole published list, so one leave event anywhere in it is enough.
        return server.published(channel + "-pnpres").toString().contains("\"action\":\"leave\"");
    }

    /** The store's dialog and the notification both say msg. */
    private void shows(final String msg) throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must match at once: the message of the latest alert dialog, and the text of
                // notification 0, read from the android.text extra, which is
                // Notification.EXTRA_TEXT.
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
                return d != null && msg.equals(shadowOf(d).getMessage().toString())
                        && n != null && msg.equals(n.extras.getCharSequence("android.text").toString());
            }
        });
    }

    private List<Integer> broadcasts(String action) {
        List<Integer> actions = new ArrayList<>();
        // Broadcasts are scanned in the order they were sent, and one without an action extra is
        // recorded as 0.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                actions.add(i.getIntExtra("action", 0));
            }
        }
        return actions;
    }

    /** The n-th message (from 1) published on the channel, once it is there. */
    private JsonObject message(final String channel, final int n) throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.published(channel).size() >= n;
            }
        });
        // n counts from 1, so the message is at index n - 1 of the published list; the wait
        // guarantees it is there.
        return new Gson().fromJson(server.published(channel).get(n - 1), JsonObject.class);
    }

    @Test
    public void cancelUnassignAndApproveReachReachedStoreWithTheirNotifications() throws Exception {
        subscribed(true);
        // a playable notification sound for the store's ringtone (the host has none)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo());
        // The ReachedStore screen gets order O5002 from the server as an Orderdata extra, so it is
        // open when the messages arrive and can show their dialogs.
        Intent intent = new Intent(app, ReachedStore.class)
                .putExtra("appointmentDetails", new Gson().fromJson(server.order("O5002"), Orderdata.class));
        Robolectric.buildActivity(ReachedStore.class, intent).setup();

        // The flag is raised again before each event because each handled one lowers it. a:23
        // leads to the cancel text, a:25 to the unassign text, and the server's approval to the
        // approval text.
        server.publish("D1001", "{a:23,orderid:'O5002'}");
        shows(app.getString(R.string.customerCancelMsg));
        VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = true;
        server.publish("D1001", "{a:25,orderid:'O5002'}");
        shows(app.getString(R.string.orderunassignmsg));
        VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = true;
        server.approveEdit("O5002");
        shows(app.getString(R.string.approvedByCustomer));
    }

    @Test
    public void onlyOneOfCancelUnassignApproveIsHandledUntilTheFlagIsRaisedAgain() throws Exception {
        subscribed(true);
        // With the flag raised once, only the first of unassign, cancel and approval is handled,
        // so the single customercancel broadcast carries 25.
        server.publish("D1001", "{a:25,orderid:'O5002'}");
        server.publish("D1001", "{a:23,orderid:'O5002'}");
        server.approveEdit("O5002");
        server.publish("D1001", "{a:27,msg:'Hello',uType:'1',orderid:'O5002'}");
        // The chat message a:27 is published last and is waited for before the customercancel
        // broadcasts are read, which gives the three earlier events time to be processed.
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return broadcasts("com.jaiecom.driver.message").size() == 1;
            }
        });
        assertEquals("[25]", broadcasts("com.jaiecom.driver.customercancel").toString());
    }

    @Test
    public void statusAndLocationArePublishedToTheServerAndToAWatchedOrderChannel() throws Exception {
        // Location goes to dispatch_server only once the driver is on a job, and to the order
        // channel only once someone is subscribed to it; the final message counts check both.
        MyPubnub pubnub = MyPubnub.getInstance(app);
        SessionManager session = new SessionManager(app);
        session.setDriverCurrentLat("24.7");
        session.setDriverCurrentLng("46.6");
        session.setIsOrderStarted(true);
        session.setOrderIdChannel("O5001");
        session.setDriverStatusOnBooking("7");
        // The driver is not yet on a job, so this location sends nothing to dispatch_server, and
        // message 1 there is the status update.
        pubnub.publishLocation(24.7, 46.6);
        pubnub.publishOrderStatus("O5001", "10", "");
        JsonObject status = message("dispatch_server", 1);
        assertEquals("10", status.get("status").getAsString());
        assertEquals("D1001", status.get("driverid").getAsString());

        session.setIsDriverOnJob(true);
        pubnub.publishLocation(24.7, 46.6);
        assertEquals(24.7, message("dispatch_server", 2).get("lt").getAsDouble(), 0);
        // A raw PubNub subscribe request for O5001 as uuid customer makes the order channel
        // occupied. The port comes from the stub.port system property, or 8088 when it is unset.
        new URL("http://127.0.0.1:" + Integer.getInteger("stub.port", 8088) + "/v2/subscribe/demo-sub/O5001/0?uuid=customer")
                .openStream().close();
        pubnub.publishLocation(24.7, 46.6);
        assertEquals(46.6, message("O5001", 1).get("lg").getAsDouble(), 0);
        // dispatch_server holds the status and two locations. O5001 holds only the location sent
        // after the customer joined.
        assertEquals(3, server.published("dispatch_server").size());
        assertEquals(1, server.published("O5001").size());
    }

    @Test
    public void stopPubnubLeavesTheChannelsAndTheNextGetInstanceBuildsANewClient() throws Exception {
        subscribed(true);
        PubNub client = MyPubnub.getInstance(app).getPubnubInstance();
        MyPubnub.getInstance(app).stopPubnub();
        subscribed(false);

        // stopPubnub drops the client, so getInstance builds a new PubNub object, and that new
        // client can subscribe again.
        assertNotSame(client, MyPubnub.getInstance(app).getPubnubInstance());
        subscribed(true);
    }
}
