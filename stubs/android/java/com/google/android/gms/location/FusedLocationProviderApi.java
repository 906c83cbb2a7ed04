// Plain stand-in for Google's com.google.android.gms.location.FusedLocationProviderApi: fed by Android's GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * A class with void methods, whereas Google's is an interface whose calls return a PendingResult.
 */
public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> registrations =
            new HashMap<LocationListener, android.location.LocationListener>();

    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        removeLocationUpdates(client, listener);
        final LocationManager locationManager = locationManager(client);
        android.location.LocationListener gpsListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (!client.isConnected()) {
                    // a disconnected client gets no more updates
                    locationManager.removeUpdates(this);
                    registrations.remove(listener);
                    return;
                }
                listener.onLocationChanged(location);
            }
        };
        registrations.put(listener, gpsListener);
        // Only GPS feeds updates, delivered on the main looper; the fused provider mixes location
        // sources and uses the calling thread's looper.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
                request.getSmallestDisplacement(), gpsListener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener gpsListener = registrations.remove(listener);
        if (gpsListener != null) {
            locationManager(client).removeUpdates(gpsListener);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
