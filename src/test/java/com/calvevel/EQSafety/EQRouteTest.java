/*
 * Drives routing and turn-by-turn navigation through EQMapFragment the way a user would.
 * openMapAndShowFoodCourt opens the map, sets a start fix and shows a POI by broadcast. Tests then
 * press the info bar's buttons and feed GPS fixes through fix(). Every step that asks for a route
 * goes through awaitRoute, which waits until the fragment's routeJSON is replaced by a new object.
 * State the screen does not expose, such as mNavigationFlag and the drawn polyline, is read by
 * reflection, and an @After step cancels any navigation left running.
 */
package com.calvevel.EQSafety;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKPolyline;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Routes and turn-by-turn navigation on the map, through the map screen as a user works
 * it: a POI shown by id, the info bar's mode buttons and Start, GPS fixes along the way. The
 * stand-in's routes go north from the start, then turn right (east) to the destination, at
 * 11.1 m/s by car and 1.4 m/s on foot.
 */
public class EQRouteTest extends EQAppTestBase {

    /**
     * The first GPS fix sent, where every route starts.
     */
    private static final double START_LAT = 41.5800, START_LON = -88.1520;
    // The Food Court (poi_food_court); the corner is where the route turns east towards it.
    private static final double FOOD_LAT = 41.5842, FOOD_LON = -88.1478;

    /**
     * Set by openMapAndShowFoodCourt. endNavigation checks map for null because a test may fail
     * before it is set.
     */
    private EQMainActivity main;
    private EQMapFragment map;

    @Test
    public void previewInEachModeDrawsItsRouteAndNavigationShowsItsEta() throws Exception {
        openMapAndShowFoodCourt();
        // Button, then the ETA and distance navigation shows: the vehicle's speed, and best
        // parking ends at the North Lot's centre, the lot with free spaces nearest to the POI.
        Object[][] modes = {
                {R.id.walkButton, "9 min", "0.6mi", FOOD_LAT, FOOD_LON},
                {R.id.driveButton, "1 min", "0.6mi", FOOD_LAT, FOOD_LON},
                {R.id.bestParkingButton, "2 min", "0.7mi", 41.5885, -88.1500},
                {R.id.directRouteButton, "1 min", "0.6mi", FOOD_LAT, FOOD_LON}};
        // For each mode, the test requests its route and checks the last node of the line against
        // the expected end. It then starts navigation, reads the ETA and distance, and cancels so
        // the next mode starts from a fresh preview.
        for (Object[] mode : modes) {
            String name = ((TextView) view((int) mode[0])).getText().toString();
            awaitRoute(() -> view((int) mode[0]).performClick());
            List<SKCoordinate> line = routeLine().getNodes();
            SKCoordinate end = line.get(line.size() - 1);
            // Ends are compared to within 1e-6 degrees.
            assertEquals(name, (double) mode[3], end.getLatitude(), 1e-6);
            assertEquals(name, (double) mode[4], end.getLongitude(), 1e-6);
            // A preview after another keeps only its own route's points.
            assertEquals(name, line, get(map, "routeCoordinates"));

            view(R.id.navigationStart).performClick();
            assertEquals(name, mode[1], text(R.id.txtTimeRemaining));
            assertEquals(name, mode[2], text(R.id.txtDistanceRemaining));
            view(R.id.navigationCancel).performClick();
            assertEquals(View.GONE, view(R.id.navigationTop).getVisibility());
            // Cancelling leaves no preview, so the POI is shown again to get a new route before
            // the next mode.
            awaitRoute(() -> showPoi("poi_food_court"));
        }
    }

    @Test
    public void startingNavigationShowsTheFirstInstructionAndSendsTheDestination() throws Exception {
        openMapAndShowFoodCourt();
        view(R.id.navigationStart).performClick();
        assertEquals(View.VISIBLE, view(R.id.navigationTop).getVisibility());
        assertEquals(View.GONE, view(R.id.infoBar).getVisibility());
        assertFalse(main.getSupportActionBar().isShowing());
        // The first instruction is the right turn at the corner, 0.3mi ahead.
        assertInstruction("Turn right heading east", "0.3mi", R.drawable.right);
        waitFor(() -> server.getDestination(EQHost.DEVICE_ID) != null, 5000);
        // The destination goes to the server as a GeoJSON Point with longitude before latitude.
        assertEquals("{\"type\":\"Point\",\"coordinates\":[" + FOOD_LON + "," + FOOD_LAT + "]}", server.getDestination(EQHost.DEVICE_ID));

        view(R.id.navigationCancel).performClick();
        assertEquals(View.GONE, view(R.id.navigationTop).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnOverlay).getVisibility());
        // Cancelling must also remove the destination from the server.
        waitFor(() -> server.getDestination(EQHost.DEVICE_ID) == null, 5000);
    }

    @Test
    public void movingAlongTheRouteAdvancesTheInstructionsAndWarnsOnceATurn() throws Exception {
        openMapAndShowFoodCourt();
        view(R.id.navigationStart).performClick();
        // Starting navigation posts the warning for the first turn.
        assertEquals("Next turn in 0.3mi", warning());

        // A fix further north on the start longitude. The distance drops to 0.2mi, but the same
        // turn is not warned again, so the notification text stays the same.
        fix(41.5821, START_LON);
        waitFor(() -> text(R.id.textDirectionDigit).equals("0.2mi"), 5000);
        assertInstruction("Turn right heading east", "0.2mi", R.drawable.right);
        assertEquals("the turn was warned of already", "Next turn in 0.3mi", warning());

        // A fix past the corner on the Food Court's latitude: the next step is the destination,
        // 350ft away, and a new warning is posted.
        fix(FOOD_LAT, -88.1490);
        waitFor(() -> text(R.id.textDirectionDigit).equals("350ft"), 5000);
        assertInstruction("Continue to the destination", "350ft", R.drawable.destination);
        assertEquals("Next turn in 350ft", warning());
    }

    @Test
    public void goingOffRouteReroutesAndNavigatesOnInTheSameMode() throws Exception {
        openMapAndShowFoodCourt();
        awaitRoute(() -> view(R.id.walkButton).performClick());
        view(R.id.navigationStart).performClick();

        // About 125 m west of the route: a new route from there, and navigation goes on on foot.
        awaitRoute(() -> fix(41.5810, -88.1535));
        waitFor(() -> text(R.id.textDirectionText).startsWith("Turn"), 5000);
        // The new route's first coordinate must be the off-route fix, as [lon, lat]. JSON prints
        // 41.5810 as 41.581.
        assertEquals("[-88.1535,41.581]", map.routeJSON.getJSONArray("paths").getJSONObject(0)
                .getJSONObject("points").getJSONArray("coordinates").getJSONArray(0).toString());
        assertInstruction("Turn right heading east", "0.3mi", R.drawable.right);
        // 9 min is the walking ETA seen in the preview test, showing that rerouting kept the walk
        // mode.
        assertEquals("9 min", text(R.id.txtTimeRemaining));

        // The route monitor runs again.
        fix(FOOD_LAT, -88.1490);
        waitFor(() -> text(R.id.textDirectionDigit).equals("350ft"), 5000);
        assertEquals(View.VISIBLE, view(R.id.navigationTop).getVisibility());
    }

    @Test
    public void reachingTheLastPointConcludesNavigationOnce() throws Exception {
        openMapAndShowFoodCourt();
        view(R.id.navigationStart).performClick();
        waitFor(() -> server.getDestination(EQHost.DEVICE_ID) != null, 5000);
        // Toast count before arrival; the check below expects exactly two more.
        int toasts = ShadowToast.shownToastCount();

        // "Destination reached!" on the map, and the receiver's "destinationreached" = "true"
        // shows the main activity's toast; navigation ends and its destination is removed.
        fix(FOOD_LAT, FOOD_LON);
        waitFor(() -> ShadowToast.showedToast("You have reached your destination"), 5000);
        assertTrue(ShadowToast.showedToast("Destination reached!"));
        assertEquals(View.GONE, view(R.id.navigationTop).getVisibility());
        assertTrue(main.getSupportActionBar().isShowing());
        waitFor(() -> server.getDestination(EQHost.DEVICE_ID) == null, 5000);
        assertFalse(get(map, "mNavigationFlag"));

        // It arrives once, not on every 500 ms pass of the monitor.
        host.runMainLooper(1500);
        // Two toasts in total: the map's and the main activity's.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertNull(server.getDestination(EQHost.DEVICE_ID));
    }

    /**
     * Ends a navigation the test left running: its route monitor and the destination on the
     * server would outlive the test.
     */
    @After
    public void endNavigation() throws Exception {
        // The navigation flag is read by reflection. If navigation is still on, it is cancelled,
        // and the step waits for the server to drop the destination.
        if (map != null && (boolean) get(map, "mNavigationFlag")) {
            view(R.id.navigationCancel).performClick();
            waitFor(() -> server.getDestination(EQHost.DEVICE_ID) == null, 5000);
        }
    }

    /** Opens the map from the menu at the start fix and shows the Food Court with its Drive route. */
    private void openMapAndShowFoodCourt() throws Exception {
        main = launch();
        // Menu item 1 puts the map into container_main. The looper run lets that transaction
        // complete before the fragment is looked up.
        shadowOf(main).clickMenuItem(1);
        host.runMainLooper(200);
        map = (EQMapFragment) main.getFragmentManager().findFragmentById(R.id.container_main);
        // The map view may take up to 10 s to exist, and fixes are sent only after that.
        waitFor(() -> get(map, "mapView") != null, 10000);
        fix(START_LAT, START_LON);
        awaitRoute(() -> showPoi("poi_food_court"));
    }

    /** What the device's GPS tells the app. */
    private void fix(double lat, double lon) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        // Time and elapsed realtime come from the clocks at the moment of the call, so each fix is
        // newer than the one before.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to the LocationManager's listeners. The 100 ms looper run gives them
        // time to handle it.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        host.runMainLooper(100);
    }

    /** The schedule's way of showing a POI on the map. */
    private void showPoi(String poiId) throws Exception {
        // Shows the POI the way the schedule does, with an openMap broadcast carrying poiId. It
        // returns once the info bar becomes visible.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("openMap").putExtra("poiId", poiId));
        waitFor(() -> view(R.id.infoBar).getVisibility() == View.VISIBLE, 10000);
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so steps can call fix and showPoi.
     */
    private interface Step {
        void run() throws Exception;
    }

    /** Takes the step and waits until the route it asks for has arrived. */
    private void awaitRoute(Step step) throws Exception {
        // The comparison is by reference, so any newly assigned routeJSON counts. A step that
        // produces no new route times out after 10 s.
        Object before = map.routeJSON;
        step.run();
        waitFor(() -> map.routeJSON != before, 10000);
    }

    private void assertInstruction(String text, String distance, int turnImage) {
        assertEquals(text, text(R.id.textDirectionText));
        assertEquals(distance, text(R.id.textDirectionDigit));
        ImageView turn = (ImageView) view(R.id.imgNavigationDirection);
        assertEquals(View.VISIBLE, turn.getVisibility());
        // The turn image is identified by the resource id its drawable was created from.
        assertEquals(turnImage, shadowOf(turn.getDrawable()).getCreatedFromResId());
    }

    /** The text of the turn warning notification. */
    private String warning() {
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getNotification(EQUtils.WARNING_NOTIFICATION_ID);
        // null when no warning notification has been posted.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The route line drawn on the map stand-in. */
    private SKPolyline routeLine() {
        Object mapView = get(map, "mapView");
        // Holds the map view's monitor while reading overlays, so the read does not overlap code
        // that locks the same object.
        synchronized (mapView) {
            Map<Integer, Object> overlays = get(mapView, "overlays");
            return (SKPolyline) overlays.get(98765);
        }
    }

    private View view(int id) {
        return map.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object object, String name) {
        try {
            for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields())
                    if (f.getName().equals(name)) {
                        f.setAccessible(true);
                        return (T) f.get(object);
                    }
            throw new NoSuchFieldException(name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
