package com.skobbler.ngx.util;

import com.skobbler.ngx.SKCoordinate;

/**
 * Stand-in for the Skobbler map SDK's SKGeoUtils, written from this app's calls: the great-circle
 * (haversine) distance in metres on a sphere of the Earth's mean radius.
 */
public class SKGeoUtils {

    private static final double EARTH_RADIUS_METERS = 6371008.8;

    public static double calculateAirDistanceBetweenCoordinates(SKCoordinate from, SKCoordinate to) {
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
