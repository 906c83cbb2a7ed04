// Plain stand-in for Google's com.google.android.gms.maps.model.Marker.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;
    /**
     * Fixed once the marker is made. This stub has no setTitle, which Google's Marker has.
     */
    private final String title;
    private float rotation;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setAnchor(float anchorU, float anchorV) {
        // nothing is drawn, so the anchor point has no effect
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getRotation() {
        return rotation;
    }
}
