/*
 * Tests MyService, the on-duty service started from MainActivity's duty switch, against a
 * StubServer. It checks where the service keeps and reports the driver's location, how it reacts
 * when the server refuses or cannot be reached, and its distance conversion. goOnDuty opens the
 * home screen, turns duty on and returns the service intent the app started. startService then
 * runs that intent by hand, since Robolectric only records started services. idleUntilStopped and
 * noNetworkBroadcasts read the outcome, and tearDown destroys the service and stops the shared
 * MyPubnub client.
 */
package com.torvitix.driver.utility;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.torvitix.driver.R;
import com.torvitix.driver.TestSupport;
import com.torvitix.driver.home.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    /**
     * Broadcast action whose int extra named action the tests read when a location report fails.
     */
    private static final String NO_NETWORK = "com.jaiecom.driver.nonetwork";
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private SessionManager session;
    private ActivityController<MainActivity> main;
    private ServiceController<MyService> service;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        MyPubnub.getInstance(app).stopPubnub();
        TestSupport.loginAsSeedDriver();
        session = new SessionManager(app);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();   // as Android does after stopSelf: cancels the 5 s timer
        }
        MyPubnub.getInstance(app).stopPubnub();
    }

    /** Opens the home screen and flips the duty switch on; returns the MyService intent it started. */
    private Intent goOnDuty() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.switchOnOff).performClick();
        // Going on duty completes asynchronously, so the test waits until the session records it
        // before asking which service was started.
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return session.getIsDriverOnJob();
            }
        });
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private void startService(Intent intent) {
        // Calling create and then startCommand with flags 0 and start id 1 runs onCreate and
        // onStartCommand, as Android would for a first start.
        service = Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);
    }

    private void idleUntilStopped() throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service.get()).isStoppedBySelf();
            }
        });
    }

    private List<Intent> noNetworkBroadcasts() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walking backwards lets entries be removed in place without skipping the one that moves
        // into a freed index.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (!NO_NETWORK.equals(sent.get(i).getAction())) {
                sent.remove(i);
            }
        }
        return sent;
    }

    @Test
    public void onDutyServiceKeepsTheFixInTheSessionAndReportsItForTheToken() throws Exception {
        Intent intent = goOnDuty();
        main.pause().stop();   // the home screen no longer follows the location
        startService(intent);
        shadowOf(Looper.getMainLooper()).idle();   // the location client connects
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(24.7136);
        fix.setLongitude(46.6753);
        // The fix is delivered through the shadow LocationManager, and the looper is idled so the
        // service's listener runs before the session is read.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(24.7136, session.getDriverCurrentLat(), 0);
        assertEquals(46.6753, session.getDriverCurrentLng(), 0);
        // The report reaches the server in the background, so the stored location is polled until
        // both coordinates match exactly.
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                double[] stored = server.lastLocation(TestSupport.SEED_DRIVER_ID);
                return stored != null && stored[0] == 24.7136 && stored[1] == 46.6753;
            }
        });
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void refusedReportWithHomeOpenTurnsTheDriverOffDuty() throws Exception {
        Intent intent = goOnDuty();
        // An unknown session token makes the server refuse the report, while MainActivity stays
        // resumed.
        session.setSessionToken("unknown-token");
        startService(intent);
        idleUntilStopped();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(server.lastLocation(TestSupport.SEED_DRIVER_ID));
        // The refusal is broadcast with action 4, and the open home screen then turns duty off,
        // unchecks the switch, shows offTheJob and raises an alert with locationUpdateErrorMsg.
        assertEquals(4, noNetworkBroadcasts().get(0).getIntExtra("action", 0));
        assertFalse(session.getIsDriverOnJob());
        assertFalse(((SwitchCompat) main.get().findViewById(R.id.switchOnOff)).isChecked());
        assertEquals(app.getString(R.string.offTheJob), ((TextView) main.get().findViewById(R.id.tvOnOff)).getText().toString());
        assertEquals(app.getString(R.string.locationUpdateErrorMsg),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void failedReportAwayFromHomeNotifiesThatTheDriverIsOffline() throws Exception {
        Intent intent = goOnDuty();
        main.pause();   // the driver is on another screen
        // With the home screen paused and the server down, the failure sends no no-network
        // broadcast. Instead it posts a notification that joins the error and offline messages
        // with a space.
        server.stop();
        startService(intent);
        idleUntilStopped();

        assertTrue(noNetworkBroadcasts().isEmpty());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(app.getString(R.string.locationUpdateErrorMsg) + " " + app.getString(R.string.youAreOffinenow),
                shadowOf(notification).getContentText().toString());
    }

    @Test
    public void distanceIsGivenInMilesKilometresNauticalMilesAndMeters() {
        // one degree of latitude on the equator
        assertEquals(69.09, MyService.distance(0, 0, 1, 0, "miles"), 0.01);
        assertEquals(111.19, MyService.distance(0, 0, 1, 0, "Kilometers"), 0.01);
        assertEquals(60.00, MyService.distance(0, 0, 1, 0, "nauticalMiles"), 0.01);
        assertEquals(111195, MyService.distance(0, 0, 1, 0, "meters"), 1);
    }
}
