package com.skobbler.ngx.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.skobbler.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Skobbler map SDK's SKMapSurfaceView, written from this app's calls. It keeps
 * the annotations (by unique id) and the polygon and polyline overlays (by identifier) it is
 * given, its centre, zoom, heading and current position, and converts screen points with Web
 * Mercator math (256 px tiles, rotated by the heading). It draws the overlays, the annotations'
 * views and the position plainly, without map tiles. Touches go to the holder's listener. The app
 * also calls it from its location thread, so the state is guarded by this object.
 */
public class SKMapSurfaceView extends View {

    private static final double TILE_SIZE = 256;

    private final Map<Integer, SKAnnotation> annotations = new LinkedHashMap<>();
    private final Map<Integer, Object> overlays = new LinkedHashMap<>();
    private final SKMapSettings mapSettings = new SKMapSettings();
    private final SKCoordinate center = new SKCoordinate();
    private float zoom = 16;
    private float heading;
    private SKCoordinate currentPosition;
    private float accuracy;
    private boolean accuracyCircleShown;
    private boolean headingIndicatorShown;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    SKMapSurfaceListener listener;

    SKMapSurfaceView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                SKAnnotation annotation = annotationAt(e.getX(), e.getY());
                if (annotation != null)
                    listener.onAnnotationSelected(annotation);
                else
                    listener.onSingleTap(new SKScreenPoint(e.getX(), e.getY()));
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                listener.onDoubleTap(new SKScreenPoint(e.getX(), e.getY()));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                listener.onLongPress(new SKScreenPoint(e.getX(), e.getY()));
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                centerMapOnPosition(pointToCoordinate(new SKScreenPoint(getWidth() / 2f + dx, getHeight() / 2f + dy)));
                listener.onActionPan();
                return true;
            }
        });
    }

    public SKMapSettings getMapSettings() {
        return mapSettings;
    }

    /**
     * The animation argument is ignored, while the SDK can animate the annotation as it appears.
     */
    public synchronized void addAnnotation(SKAnnotation annotation, SKAnimationSettings animation) {
        annotations.put(annotation.getUniqueID(), annotation);
        postInvalidate();
    }

    public synchronized void updateAnnotation(SKAnnotation annotation) {
        addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
    }

    public synchronized void deleteAnnotation(int uniqueID) {
        annotations.remove(uniqueID);
        postInvalidate();
    }

    public synchronized void deleteAllAnnotationsAndCustomPOIs() {
        annotations.clear();
        postInvalidate();
    }

    /** A copy: the app deletes and adds annotations while it walks the list. */
    public synchronized List<SKAnnotation> getAllAnnotations() {
        return new ArrayList<>(annotations.values());
    }

    public synchronized void addPolygon(SKPolygon polygon) {
        overlays.put(polygon.getIdentifier(), polygon);
        postInvalidate();
    }

    public synchronized void addPolyline(SKPolyline polyline) {
        overlays.put(polyline.getIdentifier(), polyline);
        postInvalidate();
    }

    public synchronized void clearOverlay(int identifier) {
        overlays.remove(identifier);
        postInvalidate();
    }

    public synchronized void clearAllOverlays() {
        overlays.clear();
        postInvalidate();
    }

    /** A null position (no fix yet) leaves the centre where it is. */
    public synchronized void centerMapOnPosition(SKCoordinate position) {
        if (position != null) {
            center.setLongitude(position.getLongitude());
            center.setLatitude(position.getLatitude());
            postInvalidate();
        }
    }

    /**
     * durationMs is ignored and the centre jumps at once, whereas the SDK animates the move over
     * that time.
     */
    public void centerMapOnPositionSmooth(SKCoordinate position, int durationMs) {
        centerMapOnPosition(position);
    }

    public synchronized SKCoordinate getMapCenter() {
        return new SKCoordinate(center.getLongitude(), center.getLatitude());
    }

    /**
     * durationMs is ignored and the zoom changes at once, whereas the SDK animates it.
     */
    public synchronized void setZoomSmooth(float zoom, int durationMs) {
        this.zoom = zoom;
        postInvalidate();
    }

    /** One level closer, keeping the coordinate under the point where it is. */
    public synchronized void zoomInAt(SKScreenPoint point) {
        SKCoordinate target = pointToCoordinate(point);
        zoom += 1;
        SKScreenPoint moved = coordinateToPoint(target);
        centerMapOnPosition(pointToCoordinate(new SKScreenPoint(getWidth() / 2f + moved.getX() - point.getX(),
                getHeight() / 2f + moved.getY() - point.getY())));
    }

    /**
     * The animated flag is ignored; the SDK can turn the map gradually.
     */
    public synchronized void setMapHeading(float heading, boolean animated) {
        this.heading = heading;
        postInvalidate();
    }

    public synchronized void setPositionAsCurrent(SKCoordinate position, float accuracy, boolean calibration) {
        currentPosition = new SKCoordinate(position.getLongitude(), position.getLatitude());
        this.accuracy = accuracy;
        postInvalidate();
    }

    public synchronized void showAccuracyCircle(boolean shown) {
        accuracyCircleShown = shown;
    }

    /**
     * The flag is stored but onDraw never reads it, so no heading arrow is drawn, unlike the SDK.
     */
    public synchronized void showHeadingIndicator(boolean shown) {
        headingIndicatorShown = shown;
    }

    public synchronized SKCoordinate pointToCoordinate(SKScreenPoint point) {
        double[] c = toWorld(center);
        double[] d = rotate(point.getX() - getWidth() / 2.0, point.getY() - getHeight() / 2.0, heading);
        double size = TILE_SIZE * Math.pow(2, zoom);
        double x = c[0] + d[0];
        double y = c[1] + d[1];
        return new SKCoordinate(x / size * 360 - 180, Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size)))));
    }

    synchronized SKScreenPoint coordinateToPoint(SKCoordinate coordinate) {
        double[] p = toWorld(coordinate);
        double[] c = toWorld(center);
        double[] d = rotate(p[0] - c[0], p[1] - c[1], -heading);
        return new SKScreenPoint((float) (getWidth() / 2.0 + d[0]), (float) (getHeight() / 2.0 + d[1]));
    }

    private double[] toWorld(SKCoordinate coordinate) {
        double size = TILE_SIZE * Math.pow(2, zoom);
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, coordinate.getLatitude()))));
        return new double[]{(coordinate.getLongitude() + 180) / 360 * size,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
    }

    private static double[] rotate(double x, double y, double degrees) {
        double r = Math.toRadians(degrees);
        return new double[]{x * Math.cos(r) - y * Math.sin(r), x * Math.sin(r) + y * Math.cos(r)};
    }

    private synchronized SKAnnotation annotationAt(float x, float y) {
        float radius = 24 * getResources().getDisplayMetrics().density;
        for (SKAnnotation annotation : annotations.values()) {
            SKScreenPoint p = coordinateToPoint(annotation.getLocation());
            if (Math.hypot(p.getX() - x, p.getY() - radius - y) <= radius)
                return annotation;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null)
            return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            listener.onMapActionDown(new SKScreenPoint(event.getX(), event.getY()));
        else if (event.getActionMasked() == MotionEvent.ACTION_UP)
            listener.onMapActionUp(new SKScreenPoint(event.getX(), event.getY()));
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(236, 233, 226));
        for (Object overlay : overlays.values()) {
            boolean closed = overlay instanceof SKPolygon;
            List<SKCoordinate> nodes = closed ? ((SKPolygon) overlay).getNodes() : ((SKPolyline) overlay).getNodes();
            if (nodes == null || nodes.isEmpty())
                continue;
            Path path = new Path();
            for (SKCoordinate node : nodes) {
                SKScreenPoint p = coordinateToPoint(node);
                if (path.isEmpty())
                    path.moveTo(p.getX(), p.getY());
                else
                    path.lineTo(p.getX(), p.getY());
            }
            if (closed) {
                path.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color(((SKPolygon) overlay).getColor()));
                canvas.drawPath(path, paint);
                paint.setColor(color(((SKPolygon) overlay).getOutlineColor()));
                paint.setStrokeWidth(2);
            } else {
                paint.setColor(color(((SKPolyline) overlay).getColor()));
                paint.setStrokeWidth(((SKPolyline) overlay).getOutlineSize() * 2);
            }
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (SKAnnotation annotation : annotations.values()) {
            SKScreenPoint p = coordinateToPoint(annotation.getLocation());
            View view = annotation.getAnnotationView() != null ? annotation.getAnnotationView().getView() : null;
            if (view == null) {
                paint.setColor(Color.RED);
                canvas.drawCircle(p.getX(), p.getY() - 12, 12, paint);
                continue;
            }
            view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            canvas.save();
            canvas.translate(p.getX() - view.getMeasuredWidth() / 2f, p.getY() - view.getMeasuredHeight());
            view.draw(canvas);
            canvas.restore();
        }
        if (currentPosition != null) {
            SKScreenPoint p = coordinateToPoint(currentPosition);
            if (accuracyCircleShown) {
                double metersPerPixel = Math.cos(Math.toRadians(currentPosition.getLatitude())) * 40075016.7 / (TILE_SIZE * Math.pow(2, zoom));
                paint.setColor(Color.argb(48, 30, 120, 255));
                canvas.drawCircle(p.getX(), p.getY(), (float) (accuracy / metersPerPixel), paint);
            }
            paint.setColor(Color.rgb(30, 120, 255));
            canvas.drawCircle(p.getX(), p.getY(), 10, paint);
        }
    }

    private static int color(float[] rgba) {
        if (rgba == null || rgba.length < 4)
            return Color.GRAY;
        return Color.argb((int) (rgba[3] * 255), (int) (rgba[0] * 255), (int) (rgba[1] * 255), (int) (rgba[2] * 255));
    }
}
