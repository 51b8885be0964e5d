package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' OnMapReadyCallback, written from this app's calls.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
