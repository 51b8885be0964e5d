package com.skobbler.ngx.search;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Stand-in for the Skobbler map SDK's SKSearchManager, written from this app's calls. The nearby
 * search is the SDK's online service, which is not here: the request is accepted and the listener
 * is told on the main thread that nothing was found.
 */
public class SKSearchManager {

    public enum SKSearchMode { ONLINE }

    private final SKSearchListener listener;

    public SKSearchManager(SKSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Settings are never read, unlike the SDK, which searches by their location and term.
     */
    public SKSearchStatus nearbySearch(SKNearbySearchSettings settings) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onReceivedSearchResults(new ArrayList<SKSearchResult>());
            }
        });
        return SKSearchStatus.SK_SEARCH_NO_ERROR;
    }
}
