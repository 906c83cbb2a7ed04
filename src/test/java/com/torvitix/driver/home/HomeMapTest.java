/*
 * Robolectric test of the home screen's map, logged in as the seed driver against a fresh backend
 * stub. It waits for the map to hold five markers, then feeds simulated GPS fixes through the
 * shadow LocationManager. setUp stops any PubNub client and resets the static IS_LOCATION_FIND
 * flag, so the first fix of each test counts as the first one found; tearDown stops PubNub again.
 * The test checks that the first fix centres the camera at zoom 16, and that a later fix moves and
 * turns the car marker to the bearing between the two fixes while the camera stays put.
 */
package com.torvitix.driver.home;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.torvitix.driver.R;
import com.torvitix.driver.TestSupport;
import com.torvitix.driver.utility.MyPubnub;
import com.torvitix.driver.utility.VariableConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeMapTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshServer();
        // MyPubnub is reached through getInstance, so this stops the shared instance that an
        // earlier test may have left subscribed.
        MyPubnub.getInstance(app).stopPubnub();
        TestSupport.loginAsSeedDriver();
        // The first simulated fix is expected to set this static flag to true, so it must start
        // false in every test.
        VariableConstants.IS_LOCATION_FIND = false;
    }

    @After
    public void tearDown() {
        MyPubnub.getInstance(app).stopPubnub();
    }

    /** The map of the home screen's SupportMapFragment, once the home screen has drawn its markers. */
    private static GoogleMap homeMap(MainActivity main) throws Exception {
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.flContainerMainAct);
        // A one-element array lets the anonymous callback hand the map back, since a captured
        // local must be effectively final.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) home.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // onMapReady and the job markers may arrive after some idling, so this waits for both;
        // returning earlier would let the caller assert on a map without its five markers.
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map[0] != null && map[0].getMarkers().size() == 5;   // the car and the 4 seed jobs
            }
        });
        return map[0];
    }

    private void drive(double lat, double lng, long atMillis) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(atMillis);
        // The elapsed-realtime clock is in nanoseconds, so millis are scaled by 1,000,000; for
        // example 6000 ms becomes 6,000,000,000 ns, five seconds after the first fix.
        fix.setElapsedRealtimeNanos(atMillis * 1000000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling the main looper runs the location callbacks before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstFixCentresTheMapAndLaterFixesMoveAndTurnTheCar() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GoogleMap map = homeMap(main);

        drive(24.7136, 46.6753, 1000);
        assertTrue(VariableConstants.IS_LOCATION_FIND);
        assertEquals(24.7136, map.getCameraPosition().target.latitude, 0);
        assertEquals(46.6753, map.getCameraPosition().target.longitude, 0);
        assertEquals(16.0f, map.getCameraPosition().zoom, 0);
        assertEquals(5, map.getMarkers().size());   // the jobs' markers stay next to the car
        // The first marker in the list is taken to be the car, and its longitude confirms it sits
        // at the fix.
        Marker car = map.getMarkers().get(0);
        assertEquals(46.6753, car.getPosition().longitude, 0);

        // The second fix is 0.01 degrees further north and east, five seconds after the first.
        drive(24.7236, 46.6853, 6000);
        assertEquals(24.7236, car.getPosition().latitude, 0);
        assertEquals(46.6853, car.getPosition().longitude, 0);
        float[] bearing = new float[2];
        // With a two-slot array, distanceBetween writes the distance to slot 0 and the initial
        // bearing in degrees to slot 1, which the car's rotation must match within 0.01.
        Location.distanceBetween(24.7136, 46.6753, 24.7236, 46.6853, bearing);
        assertEquals(bearing[1], car.getRotation(), 0.01);
        // Equal steps in latitude and longitude give a bearing a little under 45 degrees here,
        // because a degree of longitude is shorter at this latitude.
        assertTrue(car.getRotation() > 40 && car.getRotation() < 50);   // north-east
        assertEquals(24.7136, map.getCameraPosition().target.latitude, 0);   // only the first fix centres the map
    }
}
