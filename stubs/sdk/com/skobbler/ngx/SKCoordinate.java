package com.skobbler.ngx;

/**
 * Stand-in for the Skobbler map SDK's SKCoordinate, written from this app's calls: a mutable
 * coordinate built longitude first. toString depends only on the values, because the app builds
 * ids from it.
 */
public class SKCoordinate {

    private double longitude;
    private double latitude;

    public SKCoordinate() {
    }

    public SKCoordinate(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public String toString() {
        return "[" + longitude + "," + latitude + "]";
    }
}
