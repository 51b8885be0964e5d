package com.skobbler.ngx.search;

import com.skobbler.ngx.SKCoordinate;

/**
 * Stand-in for the Skobbler map SDK's SKSearchResult, written from this app's calls: a found
 * place's name and location. The stand-in search finds none.
 */
public class SKSearchResult {

    /**
     * Never set, so both getters give null.
     */
    private String name;
    private SKCoordinate location;

    public String getName() {
        return name;
    }

    public SKCoordinate getLocation() {
        return location;
    }
}
