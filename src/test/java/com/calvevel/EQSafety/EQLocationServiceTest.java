/*
 * Tests how EQLocationService turns simulated GPS fixes into location reports on the stub server,
 * depending on the share setting and the active regions in the server's config, and that a
 * friend's report on the telemetry socket ends up as a map annotation. fix() sends a fix through
 * Robolectric's LocationManager shadow, with elapsed time moving forward one hour per call so that
 * no fix arrives too soon. interval() reads the GPS request interval the service asked for.
 * reports() and last() read what the server received for this device. fixHour is the counter that
 * all calls to fix() share.
 */
package com.calvevel.EQSafety;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.calvevel.EQSafety.EQLocationService.ShareMyLocation;
import com.google.gson.JsonObject;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKMapViewHolder;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My fixes go to the telemetry stand-in as the share setting and the config's regions
 * allow (stubs/server/data/regions.json: one square, 41.578..41.591 N, 88.153..88.138 W, is active
 * now), and a friend's location from that socket reaches the map.
 */
public class EQLocationServiceTest extends EQAppTestBase {

    /**
     * Hours of elapsed realtime given to the latest fix; it is incremented before use, so the
     * first fix is at 1 h, the second at 2 h, and so on.
     */
    private long fixHour;

    @Test
    public void alwaysSendsEachFixAsUserLocation() throws Exception {
        EQSettings.getInstance().setShareMyLocation(ShareMyLocation.ALWAYS);
        // Set before launch; every report carries it as batteryStatus.
        EQSettings.getInstance().setBatteryStatus("LOW");
        launch();
        // Reports already on the server are skipped by reading from index before.
        int before = reports().size();
        // far from every region; sent once the socket is open
        waitFor(() -> fix(40.1, -87.9) && reports().size() > before, 5000);
        JsonObject report = reports().get(before);
        assertEquals(40.1, report.get("lat").getAsDouble(), 0);
        assertEquals(-87.9, report.get("lon").getAsDouble(), 0);
        assertEquals(EQHost.DEVICE_ID, report.get("DeviceId").getAsString());
        assertEquals("LOW", report.get("batteryStatus").getAsString());
        // Even far from every region, ALWAYS keeps the 16000 ms interval that the region test gets
        // only inside a region.
        assertEquals(16000, interval());
    }

    @Test
    public void regionChoiceSendsOnlyInsideAnActiveRegionAndNeverSendsNothing() throws Exception {
        EQSettings.getInstance().setShareMyLocation(ShareMyLocation.IN_EVENT_AREA);
        launch();
        int before = reports().size();
        // 41.585 N, 88.145 W lies inside the active square (41.578..41.591 N, 88.153..88.138 W),
        // so this fix is sent.
        waitFor(() -> fix(41.585, -88.145) && reports().size() > before, 5000);
        int sent = reports().size();

        // 41.70 N is north of the square, so this fix is not sent and the service asks for fixes
        // less often.
        fix(41.70, -88.145);
        assertTrue("asks less often far from the region", interval() > 16000);
        // Back inside the square. Waiting on this fix's latitude, and then finding exactly one
        // more report, shows that the outside fix was skipped.
        fix(41.586, -88.146);
        waitFor(() -> last().get("lat").getAsDouble() == 41.586, 5000);
        assertEquals("the fix outside was not sent", sent + 1, reports().size());
        // Inside a region the interval drops back to 16000 ms.
        assertEquals(16000, interval());

        EQSettings.getInstance().setShareMyLocation(ShareMyLocation.NEVER);
        fix(41.587, -88.147);
        // Under NEVER the service drops its GPS request altogether; the looper then runs 300 ms to
        // show that nothing more is sent.
        assertTrue(shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        host.runMainLooper(300);
        assertEquals(sent + 1, reports().size());
    }

    @Test
    public void friendLocationFromTheTelemetrySocketReachesTheMap() throws Exception {
        EQMainActivity main = launch();
        shadowOf(main).clickMenuItem(1);
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.container_main) instanceof EQMapFragment
                && mapReady((EQMapFragment) main.getFragmentManager().findFragmentById(R.id.container_main)), 10000);
        // the friend links itself to this device and reports
        WebSocketClient friend = new WebSocketClient(new URI("ws://127.0.0.1:18080/location/websocket?deviceId=friendL"), new Draft_17()) {
            public void onOpen(ServerHandshake h) { send("{\"register\":\"true\",\"DeviceId\":\"friendL\",\"FriendId\":\"" + EQHost.DEVICE_ID + "\"}"); }
            public void onMessage(String m) { }
            public void onClose(int code, String reason, boolean remote) { }
            public void onError(Exception e) { }
        };
        assertTrue(friend.connectBlocking());
        try {
            SKMapViewHolder holder = (SKMapViewHolder) main.findViewById(R.id.map_surface_holder);
            // The location is sent again on each poll, because a message that arrives before the
            // map handles it is lost; the wait ends when an annotation has exactly these
            // coordinates.
            waitFor(() -> {
                friend.send("{\"DeviceId\":\"friendL\",\"lat\":41.5861,\"lon\":-88.1472}");
                for (SKAnnotation a : holder.getMapSurfaceView().getAllAnnotations())
                    if (a.getLocation() != null && a.getLocation().getLatitude() == 41.5861 && a.getLocation().getLongitude() == -88.1472)
                        return true;
                return false;
            }, 5000);
        } finally {
            // In finally, so a failed wait does not leave the friend's connection open.
            friend.closeBlocking();
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix an hour after the last one (past any interval asked for), handled by the main looper. */
    private boolean fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        // ++fixHour puts each fix an hour after the previous one, far beyond any requested
        // interval, so the service does not drop it as too soon.
        location.setElapsedRealtimeNanos(TimeUnit.HOURS.toNanos(++fixHour));
        shadowOf(locationManager()).simulateLocation(location);
        try {
            // 100 ms of the main looper lets the service's listener handle the fix; the checked
            // exception is turned into an AssertionError so fix() can be used inside a waitFor
            // lambda.
            host.runMainLooper(100);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return true;
    }

    private long interval() {
        // Reads the first GPS request and throws if there is none, so call it only while the
        // service has a request.
        return shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis();
    }

    private List<JsonObject> reports() {
        return server.getLocationReports(EQHost.DEVICE_ID);
    }

    private JsonObject last() {
        List<JsonObject> reports = reports();
        // Throws on an empty list; it is used only after a report has been waited for.
        return reports.get(reports.size() - 1);
    }

    /** The map's surface is up (onSurfaceCreated): before it, updateFriendsLocation has no map view. */
    private static boolean mapReady(EQMapFragment map) {
        try {
            // The fragment's private mapView field is null until the surface is created.
            Field f = EQMapFragment.class.getDeclaredField("mapView");
            f.setAccessible(true);
            return f.get(map) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
