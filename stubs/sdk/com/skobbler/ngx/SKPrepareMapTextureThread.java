package com.skobbler.ngx;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the Skobbler map SDK's SKPrepareMapTextureThread, written from this app's calls.
 * No renderer needs textures here: the thread makes the map resources folder and tells its
 * listener, from the thread itself, whether the folder is there. The caller joins the thread.
 */
public class SKPrepareMapTextureThread extends Thread {

    private final String mapResourcesPath;
    private final String zipName;
    private final SKPrepareMapTextureListener listener;

    public SKPrepareMapTextureThread(Context context, String mapResourcesPath, String zipName, SKPrepareMapTextureListener listener) {
        this.mapResourcesPath = mapResourcesPath;
        this.zipName = zipName;
        this.listener = listener;
    }

    @Override
    public void run() {
        File folder = new File(mapResourcesPath);
        folder.mkdirs();
        // zipName is never read, so nothing is unpacked, while the SDK extracts that archive from
        // the app's assets into the folder.
        listener.onMapTexturesPrepared(folder.isDirectory());
    }
}
