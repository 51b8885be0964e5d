package com.skobbler.ngx;

import android.content.Context;

/**
 * Stand-in for the Skobbler map SDK's SKMaps, written from this app's calls: a singleton that
 * keeps the API key and the init settings it is given until destroySKMaps.
 */
public class SKMaps {

    public enum SKDistanceUnitType { DISTANCE_UNIT_MILES_FEET }

    private static final SKMaps instance = new SKMaps();

    private String apiKey;
    private SKMapsInitSettings initSettings;

    public static SKMaps getInstance() {
        return instance;
    }

    public synchronized void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Only stores the settings, whereas the SDK starts its map engine here.
     */
    public synchronized void initializeSKMaps(Context context, SKMapsInitSettings initSettings) {
        this.initSettings = initSettings;
    }

    public synchronized void destroySKMaps() {
        initSettings = null;
    }
}
