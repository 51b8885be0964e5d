package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker, written from this app's calls: what GoogleMap.addMarker
 * returns, at the options' position.
 */
public class Marker {

    /**
     * Cannot be read back, unlike Google Maps' Marker.getPosition.
     */
    private final LatLng position;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }
}
