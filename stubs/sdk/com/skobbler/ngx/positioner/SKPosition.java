package com.skobbler.ngx.positioner;

import com.skobbler.ngx.SKCoordinate;

/**
 * Stand-in for the Skobbler map SDK's SKPosition, written from this app's calls: a position fix
 * (coordinate, heading, altitude, accuracy, speed).
 */
public class SKPosition {

    private SKCoordinate coordinate;
    private double heading;
    private double altitude;
    private double horizontalAccuracy;
    private double speed;

    public SKCoordinate getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(SKCoordinate coordinate) {
        this.coordinate = coordinate;
    }

    public void setHeading(double heading) {
        this.heading = heading;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setHorizontalAccuracy(double horizontalAccuracy) {
        this.horizontalAccuracy = horizontalAccuracy;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }
}
