package com.skobbler.ngx.map;

/**
 * Stand-in for the Skobbler map SDK's SKMapPOI, written from this app's calls: a map POI, reported to onMapPOISelected;
 * the app's listener methods receive it and read nothing from it.
 */
public class SKMapPOI {
}
