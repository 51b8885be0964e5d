package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics' Tracker, written from this app's calls: EQMapFragment only
 * declares a field of this type and calls nothing on it.
 */
public class Tracker {
}
