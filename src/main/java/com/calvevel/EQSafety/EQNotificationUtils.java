/*
 * Static helpers for showing a notification's location. createGoogleMapFragment adds a lite-mode
 * map fragment to a container and hands the map to the caller's callback when ready.
 * updateLocationOnTheMap is meant to run with that map: it turns off gestures and toolbar, places
 * a marker and zooms to the event. fireMapOpenEvent sends the coordinates as an in-process
 * "openMap" broadcast for another screen to show.
 */
package com.calvevel.EQSafety;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.calvevel.EQSafety.Models.EQNotification;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class EQNotificationUtils {

    public static void createGoogleMapFragment(int mapFragmentContainerId, FragmentManager fragmentManager, OnMapReadyCallback onMapReadyCallback)
    {
        GoogleMapOptions options = new GoogleMapOptions();
        // Lite mode draws a static image of the map instead of a fully interactive one.
        options.liteMode(true);
        options.mapToolbarEnabled(false);
        options.compassEnabled(false);
        options.mapType(GoogleMap.MAP_TYPE_NORMAL);
        MapFragment mMapFragment = MapFragment.newInstance(options);
        // The callback is registered before the fragment is added. It fires later, once the map is
        // ready, so the map cannot be used right after this method returns.
        mMapFragment.getMapAsync(onMapReadyCallback);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(mapFragmentContainerId, mMapFragment);
        fragmentTransaction.commit();
    }

    public static void updateLocationOnTheMap(GoogleMap gMap, EQNotification eqNotification)
    {
        gMap.getUiSettings().setMapToolbarEnabled(false);
        gMap.getUiSettings().setAllGesturesEnabled(false);
        // Coordinates are stored as [longitude, latitude]
        double[] coordinate = eqNotification.getCoordinates();
        // The array needs at least two elements. For example, [10.0, 20.0] gives latitude 20.0 and
        // longitude 10.0.
        LatLng eventLoc = new LatLng(coordinate[1], coordinate[0]);
        gMap.addMarker(new MarkerOptions().position(eventLoc));
        // Moves the camera to the marker at zoom level 14 with an animation, not a jump.
        gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(eventLoc, 14));
        gMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
            }
        });
    }

    public static void fireMapOpenEvent(EQNotification eqNotification, Context mContext)
    {
        double[] coordinate = eqNotification.getCoordinates();
        Intent newIntent = new Intent("openMap");
        // The array is sent in its stored [longitude, latitude] order, without swapping.
        newIntent.putExtra("coordinate", coordinate);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(newIntent);
    }
}
