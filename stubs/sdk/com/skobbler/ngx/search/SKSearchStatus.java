package com.skobbler.ngx.search;

/**
 * Stand-in for the Skobbler map SDK's SKSearchStatus, written from this app's calls.
 */
public enum SKSearchStatus {
    SK_SEARCH_NO_ERROR
}
