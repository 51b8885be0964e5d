/*
 * An immutable pair whose constructor takes latitude first, the reverse of GeoJSON's
 * longitude-first coordinates.
 */
package com.calvevel.EQSafety.APIConfigModels;

/**
 * A latitude/longitude pair in degrees, the order the constructor takes them.
 */
public class Point {
    private final double latitude;
    private final double longitude;

    public Point(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
