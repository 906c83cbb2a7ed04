/*
 * Robolectric tests of MainActivity's home screen for the seed driver, against a fresh backend
 * stub with GPS enabled. setUp builds the activity and idles until the current-jobs list holds
 * four jobs, which every test relies on. The tests cover the map, which holds a car marker plus
 * one marker per job, and the duty switch, which starts off. They check that each row and its
 * matching marker open the screen for the job's status, that the call icon dials, and that the
 * drawer's bookings entry lists two delivered orders whose row opens a read-only invoice. They
 * also check that the drawer's log-out entry clears the session and returns to SplashActivity.
 * map() reaches the GoogleMap through the home fragment's child SupportMapFragment.
 */
package com.torvitix.driver.home;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.torvitix.driver.R;
import com.torvitix.driver.SplashActivity;
import com.torvitix.driver.TestSupport;
import com.torvitix.driver.pojo.Orderdata;
import com.torvitix.driver.utility.MyPubnub;
import com.torvitix.driver.utility.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The logged-in driver's home, jobs, bookings and log out, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshServer();
        TestSupport.loginAsSeedDriver();
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is marked enabled before the activity is built, so the activity starts
        // with GPS reported on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView jobs = main.findViewById(R.id.rvCurrentJobs);
        // Jobs load asynchronously from the stub; later code uses adapter positions 0 to 3, so all
        // four must be present.
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return jobs.getAdapter().getItemCount() == 4;
            }
        });
    }

    @After
    public void tearDown() {
        // Stops the shared PubNub client so no subscription outlives the test.
        MyPubnub.getInstance(RuntimeEnvironment.getApplication()).stopPubnub();
    }

    @Test
    public void homeListsEachCurrentJobWithAMarkerAndFollowsTheServersDutyStatus() {
        GoogleMap map = map();
        // One car marker plus one per job.
        assertEquals(1 + 4, map.getMarkers().size());
        assertEquals(View.GONE, main.findViewById(R.id.tvNoNewJob).getVisibility());
        // The switch and its label mirror the duty status the stub reports for the seed driver,
        // which starts off.
        assertFalse(((SwitchCompat) main.findViewById(R.id.switchOnOff)).isChecked());
        assertEquals(main.getString(R.string.offTheJob), ((TextView) main.findViewById(R.id.tvOnOff)).getText().toString());
    }

    @Test
    public void rowsAndMarkersOpenTheScreenOfTheirStatusAndThePhoneDials() {
        // Maps each seed job's status code to the screen its row must open.
        Map<String, String> screenOf = new HashMap<>();
        screenOf.put("7", JobAcceptedActivity.class.getName());
        screenOf.put("10", ReachedStore.class.getName());
        screenOf.put("11", OrderPickedActivity.class.getName());
        screenOf.put("12", InvoiceActivity.class.getName());
        RecyclerView jobs = main.findViewById(R.id.rvCurrentJobs);
        // The RecyclerView has no view holders until it is measured and laid out; the tall fixed
        // height lets all four rows be bound so findViewHolderForAdapterPosition returns them.
        jobs.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        jobs.layout(0, 0, 480, 4000);
        GoogleMap map = map();
        Set<String> statuses = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            jobs.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.llJob).performClick();
            Intent fromRow = shadowOf(main).getNextStartedActivity();
            Orderdata order = (Orderdata) fromRow.getSerializableExtra("appointmentDetails");
            assertEquals(screenOf.get(order.getStatus()), fromRow.getComponent().getClassName());
            statuses.add(order.getStatus());

            for (Marker marker : map.getMarkers()) {
                // Markers are titled with their row position as a string, so the marker for row i
                // must open the same screen with the same order.
                if (String.valueOf(i).equals(marker.getTitle())) {
                    // The click listener is called directly, because the test has no real map
                    // touch.
                    map.getOnMarkerClickListener().onMarkerClick(marker);
                }
            }
            Intent fromMarker = shadowOf(main).getNextStartedActivity();
            assertEquals(fromRow.getComponent().getClassName(), fromMarker.getComponent().getClassName());
            assertEquals(order.getOrderId(), ((Orderdata) fromMarker.getSerializableExtra("appointmentDetails")).getOrderId());
        }
        // Four jobs whose statuses form a set equal to the four keys means each status occurs
        // exactly once.
        assertEquals(screenOf.keySet(), statuses);

        // The first row's call icon must start a dial intent with a tel: URI.
        jobs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivCall).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getData().toString().startsWith("tel:"));
    }

    @Test
    public void bookingsListDeliveredOrdersAndARowOpensTheReadOnlyInvoice() throws Exception {
        ((ListView) main.findViewById(R.id.lvDrawerMainAct)).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView bookings = main.findViewById(R.id.rvMyBookings);
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The bookings adapter may still be null while the list loads, so that is checked
                // before counting the two delivered orders.
                return bookings.getAdapter() != null && bookings.getAdapter().getItemCount() == 2;
            }
        });
        bookings.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        bookings.layout(0, 0, 480, 2000);
        // The first row must be laid out, as in the jobs test, before its view holder can be
        // clicked.
        bookings.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.appointmentitemmainlayout).performClick();

        Intent invoice = shadowOf(main).getNextStartedActivity();
        assertEquals(InvoiceActivity.class.getName(), invoice.getComponent().getClassName());
        // The invoice is opened in its read-only history mode.
        assertTrue(invoice.getBooleanExtra("isFromBookings", false));
    }

    @Test
    public void logOutClearsTheSessionAndGoesBackToLogin() throws Exception {
        ((ListView) main.findViewById(R.id.lvDrawerMainAct)).performItemClick(null, 3, 3);
        final SessionManager session = new SessionManager(main);
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Log-out finishes asynchronously, so this waits until the session no longer
                // reports a logged-in driver.
                return !session.getIsDriverLoggedIn();
            }
        });
        assertEquals("", session.getSessionToken());
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /**
     * Relies on one main-looper idle to deliver onMapReady and returns the array slot, which stays
     * null if the callback has not run.
     */
    private GoogleMap map() {
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.flContainerMainAct);
        SupportMapFragment mapFragment = (SupportMapFragment) home.getChildFragmentManager().findFragmentById(R.id.map);
        final GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }
}
