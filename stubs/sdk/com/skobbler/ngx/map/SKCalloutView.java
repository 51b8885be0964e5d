package com.skobbler.ngx.map;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.skobbler.ngx.SKCoordinate;

/**
 * Stand-in for the Skobbler map SDK's SKCalloutView, written from this app's calls: the pop-up the
 * map holder keeps over its map. It shows the custom view it is given, with its bottom centre the
 * vertical offset above the coordinate's point on the map.
 */
public class SKCalloutView extends FrameLayout {

    private final SKMapSurfaceView mapView;
    private int verticalOffset;

    SKCalloutView(Context context, SKMapSurfaceView mapView) {
        super(context);
        this.mapView = mapView;
    }

    public void setCustomView(View view) {
        removeAllViews();
        addView(view);
    }

    public void setVerticalOffset(int verticalOffset) {
        this.verticalOffset = verticalOffset;
    }

    /**
     * The animated flag is ignored and the callout appears at once, unlike the SDK, which can
     * animate it in.
     */
    public void showAtLocation(SKCoordinate location, boolean animated) {
        SKScreenPoint point = mapView.coordinateToPoint(location);
        measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        setX(point.getX() - getMeasuredWidth() / 2f);
        setY(point.getY() - getMeasuredHeight() - verticalOffset);
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
