package com.skobbler.ngx.map;

import android.graphics.Bitmap;

/**
 * Stand-in for the Skobbler map SDK's SKMapSurfaceListener, written from this app's calls: the
 * methods EQMapFragment implements. The stand-in map calls onSurfaceCreated, the touch ones
 * (action down/up, single and double tap, long press, pan, annotation selected) and no others.
 */
public interface SKMapSurfaceListener {

    void onSurfaceCreated(SKMapViewHolder mapHolder);

    void onActionPan();

    void onActionZoom();

    void onRotateMap();

    void onMapActionDown(SKScreenPoint point);

    void onMapActionUp(SKScreenPoint point);

    void onSingleTap(SKScreenPoint point);

    void onDoubleTap(SKScreenPoint point);

    void onLongPress(SKScreenPoint point);

    void onAnnotationSelected(SKAnnotation annotation);

    void onCustomPOISelected(SKMapCustomPOI customPoi);

    void onMapPOISelected(SKMapPOI mapPoi);

    void onPOIClusterSelected(SKPOICluster poiCluster);

    void onCompassSelected();

    void onCurrentPositionSelected();

    void onObjectSelected(int id);

    void onMapRegionChanged(SKCoordinateRegion region);

    void onMapRegionChangeStarted(SKCoordinateRegion region);

    void onMapRegionChangeEnded(SKCoordinateRegion region);

    void onInternationalisationCalled(int result);

    void onBoundingBoxImageRendered(int id);

    void onGLInitializationError(String message);

    void onScreenshotReady(Bitmap bitmap);

    void onInternetConnectionNeeded();
}
