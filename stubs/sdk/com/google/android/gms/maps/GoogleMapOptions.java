package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' GoogleMapOptions, written from this app's calls: keeps the lite mode,
 * toolbar, compass and map type options.
 */
public class GoogleMapOptions {

    /**
     * Only kept: nothing here reads them, while Google Maps builds its map from them.
     */
    private boolean liteMode;
    private boolean mapToolbarEnabled = true;
    private boolean compassEnabled = true;
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;

    public GoogleMapOptions liteMode(boolean liteMode) {
        this.liteMode = liteMode;
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean mapToolbarEnabled) {
        this.mapToolbarEnabled = mapToolbarEnabled;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean compassEnabled) {
        this.compassEnabled = compassEnabled;
        return this;
    }

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }
}
