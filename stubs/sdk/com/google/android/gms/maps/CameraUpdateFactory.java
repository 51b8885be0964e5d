/*
 * Makes only target-and-zoom camera updates; Google Maps' CameraUpdateFactory also offers
 * newLatLng, zoomTo, newLatLngBounds and more.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Maps' CameraUpdateFactory, written from this app's calls.
 */
public class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
