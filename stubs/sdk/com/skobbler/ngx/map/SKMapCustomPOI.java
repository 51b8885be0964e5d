package com.skobbler.ngx.map;

/**
 * Stand-in for the Skobbler map SDK's SKMapCustomPOI, written from this app's calls: a custom POI, reported to onCustomPOISelected;
 * the app's listener methods receive it and read nothing from it.
 */
public class SKMapCustomPOI {
}
