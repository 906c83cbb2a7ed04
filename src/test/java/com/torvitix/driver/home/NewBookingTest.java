/*
 * Robolectric tests of the duty switch and of new-booking offers that arrive over PubNub or as FCM
 * data messages, run against the StubServer from freshServer. setUp logs in the seed driver with
 * GPS enabled, stops any PubNub client and clears started activities, so the login's start of
 * MainActivity is not mistaken for an offer. Helpers wait on the server's channel occupancy or
 * presence leaves, pop started activities by class, read the first notification, and replay the
 * last message published on D1001 through MyFcmListenerService. The tests check subscribing and
 * leaving together with starting and stopping MyService, one offer per booking id, background
 * notifications, three tries of an unreadable ack, and the skipping of old offers.
 */
package com.torvitix.driver.home;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvitix.driver.R;
import com.torvitix.driver.TestSupport;
import com.torvitix.driver.fcm.MyFcmListenerService;
import com.torvitix.driver.pojo.NewBookingData;
import com.torvitix.driver.utility.MyPubnub;
import com.torvitix.driver.utility.MyService;
import com.torvitix.driver.utility.ServiceUrls;
import com.torvitix.driver.utility.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The duty switch's subscription and new bookings over PubNub and FCM, through the home screen. */
@RunWith(RobolectricTestRunner.class)
public class NewBookingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The server is kept so tests can publish offers and inspect channels and order state.
        server = TestSupport.freshServer();
        MyPubnub.getInstance(app).stopPubnub();
        TestSupport.loginAsSeedDriver();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        MyPubnub.getInstance(app).stopPubnub();
    }

    /** MainActivity with its home screen, once the four seed jobs have loaded. */
    private ActivityController<MainActivity> openHome(Intent intent) throws Exception {
        // setup() runs the activity through create, start and resume, and the controller is
        // returned so tests can pause it later.
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView jobs = main.get().findViewById(R.id.rvCurrentJobs);
                return jobs.getAdapter().getItemCount() == 4;
            }
        });
        return main;
    }

    /** 1: both channels joined; 0: both left (a leave can race a long poll that joins again, so the leave is read). */
    private void subscribed(final int count) throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Joining is read as an occupancy of one on both the driver's channel and the
                // presence channel.
                return count == 1 ? server.occupancy("D1001") == 1 && server.occupancy("driver_presence") == 1
                        : left("D1001") && left("driver_presence");
            }
        });
    }

    private boolean left(String channel) {
        // Presence events are published on the channel name plus -pnpres; the message list's
        // string form is searched, so a leave in any message counts.
        return server.published(channel + "-pnpres").toString().contains("\"action\":\"leave\"");
    }

    /** The next activity started must be of that class (the login's one is cleared in setUp). */
    private Intent started(Class<?> activity) throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Peeking does not consume the intent, so the following get still returns it.
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), next.getComponent().getClassName());
        return next;
    }

    private String offeredOrder() throws Exception {
        // The alert carries the offered booking as NewBookingData under the extra "new", and only
        // its order id is compared.
        return ((NewBookingData) started(NewJobAlertActivity.class).getSerializableExtra("new")).getOrderid();
    }

    private String notificationText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // "android.text" is the key of the notification's body text, and 0 is the notification id
        // checked.
        return shadowOf(nm).getNotification(0).extras.getCharSequence("android.text").toString();
    }

    /** The last booking offered on the driver's channel, as the same FCM data message. */
    private void push() {
        List<String> offers = server.published("D1001");
        // A TypeToken is needed to parse into a Map<String, String>, so the FCM path receives the
        // same key/value payload that PubNub delivered.
        Map<String, String> data = new Gson().fromJson(offers.get(offers.size() - 1), new TypeToken<Map<String, String>>() {
        }.getType());
        // The service is built and created by Robolectric, and onMessageReceived is called
        // directly as FCM would call it.
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void onDutySubscribesAndStartsTheServiceAndOffDutyLeavesAndStopsIt() throws Exception {
        MainActivity main = openHome(null).get();
        SwitchCompat duty = main.findViewById(R.id.switchOnOff);
        duty.performClick();
        subscribed(1);
        // The server records duty status 3 for on duty and, below, 4 for off duty.
        assertEquals(3, server.dutyStatus("D1001"));
        assertTrue(duty.isChecked());
        // Going on duty starts MyService, and going off stops it.
        assertEquals(MyService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        duty.performClick();
        subscribed(0);
        assertEquals(4, server.dutyStatus("D1001"));
        assertFalse(duty.isChecked());
        assertEquals(MyService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aSessionEndedByTheServerLeavesTheDriverChannelAndStopsTheService() throws Exception {
        MainActivity main = openHome(null).get();
        main.findViewById(R.id.switchOnOff).performClick();
        subscribed(1);
        // The same driver logs in on another phone, which ends this phone's session.
        new OkHttpClient().newCall(new Request.Builder().url(ServiceUrls.LOGIN_URL).post(new FormBody.Builder()
                .add("Email", TestSupport.SEED_EMAIL).add("Password", TestSupport.SEED_PASSWORD).build()).build()).execute().close();

        // Even after the server has ended this session, switching off must still leave both
        // channels and stop MyService.
        main.findViewById(R.id.switchOnOff).performClick();
        subscribed(0);
        assertEquals(MyService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void bookingWithTheHomeScreenOpenIsAcknowledgedAndOfferedOncePerId() throws Exception {
        // Reports MainActivity as the top of the running task, so the app sees the home screen in
        // front; the final assertion expects no notification in that case.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        openHome(null).get().findViewById(R.id.switchOnOff).performClick();
        subscribed(1);

        String first = server.offerBooking("D1001");
        assertEquals(first, offeredOrder());
        // Re-sends the first message published on the driver's channel; because the next offer
        // seen must be the second booking, a repeated id is not offered again.
        server.publish("D1001", server.published("D1001").get(0));
        String second = server.offerBooking("D1001");
        assertEquals(second, offeredOrder());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
    }

    @Test
    public void bookingInTheBackgroundNotifiesAndMainActivityOffersIt() throws Exception {
        // Subscribes without opening MainActivity, so the offer arrives with no home screen
        // running.
        MyPubnub.getInstance(app).subscribe();
        subscribed(1);

        String orderId = server.offerBooking("D1001");
        // In the background the offer starts MainActivity and posts the new-booking notification.
        Intent main = started(MainActivity.class);
        assertEquals(app.getString(R.string.newBookingMsg), notificationText());
        // Opening MainActivity with that intent is what starts the alert for the booking.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals(orderId, offeredOrder());
    }

    @Test
    public void fcmPushTakesTheSamePath() throws Exception {
        // The home screen is open but never switched on duty, so offers come only through push().
        ActivityController<MainActivity> home = openHome(null);
        String first = server.offerBooking("D1001");
        push();
        assertEquals(first, offeredOrder());
        // Pushing the same message again must start nothing; the later started(MainActivity) check
        // would fail if an alert had been queued.
        push();

        // Pausing the home screen sends the next push down the background path, with a
        // notification.
        home.pause();
        String second = server.offerBooking("D1001");
        push();
        assertEquals(app.getString(R.string.newBookingMsg), notificationText());
        Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup();
        assertEquals(second, offeredOrder());
    }

    @Test
    public void anUnreadableBookingAckIsAskedThreeTimesAndThenLeavesNoProgressDialog() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        // Reflection reaches StubServer's private HttpServer so a handler can answer /bookingAck
        // with status 200 and an HTML body.
        Field field = StubServer.class.getDeclaredField("http");
        field.setAccessible(true);
        HttpServer http = (HttpServer) field.get(server);
        http.createContext("/bookingAck", ex -> {
            asked.incrementAndGet();
            byte[] unreadable = "<html>busy</html>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, unreadable.length);
            ex.getResponseBody().write(unreadable);
            ex.close();
        });
        try {
            openHome(null);
            server.offerBooking("D1001");
            push();
            TestSupport.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Waits for the third ack request and for its progress dialog to close.
                    return asked.get() == 3 && !ShadowDialog.getLatestDialog().isShowing();
                }
            });
            // Sleeping and idling once more give a fourth request time to appear; the count must
            // still be 3 and no alert may start.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3, asked.get());
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            // The extra handler is removed even if an assertion fails.
            http.removeContext("/bookingAck");
        }
    }

    @Test
    public void oldBookingsAreNotOffered() throws Exception {
        final ActivityController<MainActivity> home = openHome(null);
        // The dialog shown while jobs load is remembered, so the wait below can tell the ack's
        // dialog apart from it.
        final Dialog jobsLoading = ShadowDialog.getLatestDialog();
        // This booking is stamped 31 seconds in the past.
        server.offerBooking("D1001", System.currentTimeMillis() - 31000);
        push();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A new dialog must have appeared and closed, showing the ack round trip finished,
                // before checking that no alert started.
                return ShadowDialog.getLatestDialog() != jobsLoading && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertNull(shadowOf(app).getNextStartedActivity());

        // Background path: pause home, push a fresh offer, then backdate the session's received
        // time by 31 seconds before MainActivity is opened from the notification's intent.
        home.pause();
        server.offerBooking("D1001");
        push();
        new SessionManager(app).setRcvdSysMiliSec(System.currentTimeMillis() - 31000);
        openHome(started(MainActivity.class));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
