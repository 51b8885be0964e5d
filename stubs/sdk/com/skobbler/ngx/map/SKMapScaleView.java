/*
 * Only keeps the values and draws nothing, unlike the SDK's on-map scale bar.
 */
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKMaps;

/**
 * Stand-in for the Skobbler map SDK's SKMapScaleView, written from this app's calls: keeps its
 * colour, fade-out and distance unit.
 */
public class SKMapScaleView {

    private int lighterColor;
    private boolean fadeOutEnabled;
    private SKMaps.SKDistanceUnitType distanceUnit;

    public void setLighterColor(int lighterColor) {
        this.lighterColor = lighterColor;
    }

    public void setFadeOutEnabled(boolean fadeOutEnabled) {
        this.fadeOutEnabled = fadeOutEnabled;
    }

    public void setDistanceUnit(SKMaps.SKDistanceUnitType distanceUnit) {
        this.distanceUnit = distanceUnit;
    }
}
