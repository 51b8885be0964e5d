package com.skobbler.ngx.positioner;

/**
 * Stand-in for the Skobbler map SDK's SKPositionerManager, written from this app's calls: the app
 * only takes the singleton.
 */
public class SKPositionerManager {

    private static final SKPositionerManager instance = new SKPositionerManager();

    public static SKPositionerManager getInstance() {
        return instance;
    }
}
