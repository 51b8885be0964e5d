package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings, written from this app's calls: keeps the toolbar and
 * gesture switches.
 */
public class UiSettings {

    /**
     * Only stored here; Google Maps applies them to the map.
     */
    private boolean mapToolbarEnabled = true;
    private boolean allGesturesEnabled = true;

    public void setMapToolbarEnabled(boolean mapToolbarEnabled) {
        this.mapToolbarEnabled = mapToolbarEnabled;
    }

    public void setAllGesturesEnabled(boolean allGesturesEnabled) {
        this.allGesturesEnabled = allGesturesEnabled;
    }
}
