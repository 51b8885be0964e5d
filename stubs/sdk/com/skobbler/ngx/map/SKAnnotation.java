package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

/**
 * Stand-in for the Skobbler map SDK's SKAnnotation, written from this app's calls: a pin with a
 * unique id, location, minimum zoom, type and optional custom view.
 */
public class SKAnnotation {

    private int uniqueID;
    private SKCoordinate location;
    private int minimumZoomLevel;
    private int annotationType;
    private SKAnnotationView annotationView;

    public SKAnnotation(int uniqueID) {
        this.uniqueID = uniqueID;
    }

    public int getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(int uniqueID) {
        this.uniqueID = uniqueID;
    }

    public SKCoordinate getLocation() {
        return location;
    }

    public void setLocation(SKCoordinate location) {
        this.location = location;
    }

    public int getMininumZoomLevel() {
        return minimumZoomLevel;
    }

    /**
     * Neither this nor the type is read when drawing, so pins show at every zoom, while the SDK
     * hides them below this level.
     */
    public void setMininumZoomLevel(int minimumZoomLevel) {
        this.minimumZoomLevel = minimumZoomLevel;
    }

    public void setAnnotationType(int annotationType) {
        this.annotationType = annotationType;
    }

    public SKAnnotationView getAnnotationView() {
        return annotationView;
    }

    public void setAnnotationView(SKAnnotationView annotationView) {
        this.annotationView = annotationView;
    }
}
