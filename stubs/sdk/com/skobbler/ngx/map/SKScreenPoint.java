package com.skobbler.ngx.map;

/**
 * Stand-in for the Skobbler map SDK's SKScreenPoint, written from this app's calls: a point on the
 * map view in pixels from its top-left corner.
 */
public class SKScreenPoint {

    private final float x;
    private final float y;

    public SKScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
