// Plain stand-in for Google's com.google.android.gms.maps.model.BitmapDescriptor: remembers the drawable id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
