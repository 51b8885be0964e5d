package com.skobbler.ngx.map;

/**
 * Stand-in for the Skobbler map SDK's SKCoordinateRegion, written from this app's calls: a map region, reported to onMapRegionChanged and friends;
 * the app's listener methods receive it and read nothing from it.
 */
public class SKCoordinateRegion {
}
