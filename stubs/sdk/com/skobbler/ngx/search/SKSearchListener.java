package com.skobbler.ngx.search;

import java.util.List;

/**
 * Stand-in for the Skobbler map SDK's SKSearchListener, written from this app's calls.
 */
public interface SKSearchListener {

    void onReceivedSearchResults(List<SKSearchResult> results);
}
