package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' MarkerOptions, written from this app's calls: keeps the position.
 */
public class MarkerOptions {

    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /**
     * Package-private here; public in Google Maps.
     */
    LatLng getPosition() {
        return position;
    }
}
