package com.skobbler.ngx.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the Skobbler map SDK's SKMapViewHolder, written from this app's calls: the view a
 * layout holds for the map. It holds the map view and the callout view. Once it is laid out with
 * a size and resumed, and has a listener, it calls the listener's onSurfaceCreated, once, from its
 * message queue.
 */
public class SKMapViewHolder extends FrameLayout {

    private final SKMapSurfaceView mapSurfaceView;
    private final SKCalloutView calloutView;
    private final SKMapScaleView scaleView = new SKMapScaleView();
    private SKMapSurfaceListener listener;
    private boolean scaleViewEnabled;
    private int[] scaleViewPosition;
    private boolean resumed;
    private boolean surfaceCreated;

    public SKMapViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapSurfaceView = new SKMapSurfaceView(context);
        addView(mapSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        calloutView = new SKCalloutView(context, mapSurfaceView);
        calloutView.setVisibility(GONE);
        addView(calloutView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMapSurfaceListener(SKMapSurfaceListener listener) {
        this.listener = listener;
        mapSurfaceView.listener = listener;
        createSurfaceWhenReady();
    }

    public SKMapSurfaceView getMapSurfaceView() {
        return mapSurfaceView;
    }

    public SKCalloutView getCalloutView() {
        return calloutView;
    }

    public SKMapScaleView getScaleView() {
        return scaleView;
    }

    public void setScaleViewEnabled(boolean enabled) {
        scaleViewEnabled = enabled;
    }

    /**
     * Neither the position nor the enabled flag is read, so no scale bar is ever shown here,
     * unlike the SDK.
     */
    public void setScaleViewPosition(int... position) {
        scaleViewPosition = position;
    }

    public void onResume() {
        resumed = true;
        createSurfaceWhenReady();
    }

    public void onPause() {
        resumed = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        createSurfaceWhenReady();
    }

    private void createSurfaceWhenReady() {
        if (surfaceCreated || !resumed || listener == null || mapSurfaceView.getWidth() == 0)
            return;
        surfaceCreated = true;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSurfaceCreated(SKMapViewHolder.this);
            }
        });
    }
}
