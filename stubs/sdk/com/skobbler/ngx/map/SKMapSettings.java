/*
 * The values are only kept: the map view never reads them, so compass, inertia, POI icons, 3D mode
 * and camera change nothing, unlike the SDK.
 */
package com.skobbler.ngx.map;

/**
 * Stand-in for the Skobbler map SDK's SKMapSettings, written from this app's calls: keeps the
 * compass, panning, POI icon, display mode and camera settings of one map view.
 */
public class SKMapSettings {

    public enum SKMapDisplayMode { MODE_2D, MODE_3D }

    private SKScreenPoint compassPosition = new SKScreenPoint(0, 0);
    private boolean compassShown;
    private boolean inertiaPanningEnabled = true;
    private boolean mapPoiIconsShown;
    private SKMapDisplayMode mapDisplayMode = SKMapDisplayMode.MODE_2D;
    private SK3DCameraSettings cameraSettings;

    public SKScreenPoint getCompassPosition() {
        return compassPosition;
    }

    public void setCompassPosition(SKScreenPoint compassPosition) {
        this.compassPosition = compassPosition;
    }

    public void setCompassShown(boolean compassShown) {
        this.compassShown = compassShown;
    }

    public void setInertiaPanningEnabled(boolean inertiaPanningEnabled) {
        this.inertiaPanningEnabled = inertiaPanningEnabled;
    }

    public void setMapPoiIconsShown(boolean mapPoiIconsShown) {
        this.mapPoiIconsShown = mapPoiIconsShown;
    }

    public SKMapDisplayMode getMapDisplayMode() {
        return mapDisplayMode;
    }

    public void setMapDisplayMode(SKMapDisplayMode mapDisplayMode) {
        this.mapDisplayMode = mapDisplayMode;
    }

    public void setCameraSettings(SK3DCameraSettings cameraSettings) {
        this.cameraSettings = cameraSettings;
    }
}
