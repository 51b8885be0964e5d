package com.skobbler.ngx.search;

import com.skobbler.ngx.SKCoordinate;

/**
 * Stand-in for the Skobbler map SDK's SKNearbySearchSettings, written from this app's calls: keeps
 * the request's location, radius, term, result count and mode.
 */
public class SKNearbySearchSettings {

    private SKCoordinate location;
    private short radius;
    private String searchTerm;
    private int searchResultsNumber;
    private SKSearchManager.SKSearchMode searchMode;

    public void setLocation(SKCoordinate location) {
        this.location = location;
    }

    public void setRadius(short radius) {
        this.radius = radius;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public void setSearchResultsNumber(int searchResultsNumber) {
        this.searchResultsNumber = searchResultsNumber;
    }

    public void setSearchMode(SKSearchManager.SKSearchMode searchMode) {
        this.searchMode = searchMode;
    }
}
