package com.skobbler.ngx;

/**
 * Stand-in for the Skobbler map SDK's SKPrepareMapTextureListener, written from this app's calls.
 */
public interface SKPrepareMapTextureListener {

    void onMapTexturesPrepared(boolean prepared);
}
