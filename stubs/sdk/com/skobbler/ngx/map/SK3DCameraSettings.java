package com.skobbler.ngx.map;

/**
 * Stand-in for the Skobbler map SDK's SK3DCameraSettings, written from this app's calls: keeps the
 * camera distance and centre.
 */
public class SK3DCameraSettings {

    private float distance;
    private float center;

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setCenter(float center) {
        this.center = center;
    }
}
