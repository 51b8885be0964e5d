/*
 * Tests EQMapFragment against the stub server and the map SDK's surface: opening it from the menu,
 * the layers dialog and its saved choices, EQ and SDK search, a POI sent by id, parking capacity
 * over a socket, friend pins, and a pin for coordinates passed in. openMap opens a new fragment,
 * waits until its surface holds the food-court pin, then gives it a location fix through locate(),
 * so every test starts from a map with POIs and a current location. Private fields such as
 * mapView, overlays, sockets, dialogs and threads are read by reflection through get(). Pins are
 * found by unique id, which for a POI is the hashCode of its id string. One test rewrites
 * layers.json in a temporary directory and restarts the server, and restores the original data in
 * finally.
 */
package com.calvevel.EQSafety;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKPolygon;
import com.skobbler.ngx.search.SKSearchResult;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen without routes: surface and my location, layers, search, a POI by id,
 * live parking, a friend's location and a pin for coordinates passed in.
 */
public class EQMapTest extends EQAppTestBase {

    /**
     * The position that locate() gives every map.
     */
    private static final double LAT = 41.5850, LON = -88.1490;
    // The North Lot's ring has 5 vertices (the first repeated last); the map centres on their average.
    private static final double NORTH_LOT_LON = (-88.1518 * 3 - 88.1482 * 2) / 5, NORTH_LOT_LAT = (41.5873 * 3 + 41.5897 * 2) / 5;

    @Test
    public void mapFromTheMenuCreatesTheSurfaceAndShowsMyLocation() throws Exception {
        EQMainActivity main = launch();
        EQMapFragment map = openMap(main);
        assertEquals("MAP", main.getSupportActionBar().getTitle());
        SKMapSurfaceView view = mapView(map);
        // currentPosition is set on the view only once the fix reaches the surface.
        waitFor(() -> get(view, "currentPosition") != null, 5000);
        assertAt(LON, LAT, (SKCoordinate) get(view, "currentPosition"));
        // The map follows my position once the surface is created.
        waitFor(() -> Math.abs(view.getMapCenter().getLatitude() - LAT) < 1e-6, 5000);
        // Chosen again while shown, a new map comes up with its own surface, layers and pins.
        assertNotSame(map, openMap(main));
        // The location estimator ends with its map.
        Thread estimator = (Thread) get(map, "locationEstimaterThread");
        // host.stop() has to end the thread within 2 s, or the join returns with the thread still
        // alive and the test fails.
        assertTrue(estimator.isAlive());
        host.stop();
        estimator.join(2000);
        assertFalse(estimator.isAlive());
    }

    @Test
    public void layersDialogListsTheLayersKeepsTheChoiceAndDrawsTheirPois() throws Exception {
        EQMainActivity main = launch();
        EQMapFragment map = openMap(main);
        SKMapSurfaceView view = mapView(map);
        // First run: every layer is on; points are pins, polygons are overlays with an icon.
        assertNotNull(pin(view, "poi_food_court"));
        // Five polygon overlays; the count stays the same after Food is turned off below.
        assertEquals(5, overlays(view).size());
        // The Main Stage's "annotationlocation" places its icon and capacity label.
        SKAnnotation stage = pin(view, "poi_main_stage");
        assertNotNull("no Main Stage icon", stage);
        assertAt(-88.1486, 41.5856, stage.getLocation());
        // The capacity label lives inside the annotation's own view.
        assertNotNull(stage.getAnnotationView().getView().findViewById(R.id.capacity));

        Dialog dialog = openLayers(map);
        ListView list = dialog.findViewById(R.id.listviewData);
        assertEquals(View.VISIBLE, list.getVisibility());
        List<String> names = new ArrayList<>();
        // Only the rendered children are read; all six rows fit here, unlike in the next test.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            names.add(((TextView) row.findViewById(R.id.txtName)).getText().toString());
            if (names.get(i).equals("Food"))
                ((CheckBox) row.findViewById(R.id.checkboxData)).performClick();
        }
        assertEquals(List.of("Parking", "Food", "First Aid", "Stage", "Restrooms", "seat"), names);
        dialog.findViewById(R.id.mbtnOk).performClick();
        host.runMainLooper(200);

        // Choices are saved in "CustomPOISearch", keyed by layer name. Each default is the
        // opposite of the expected value, so a missing key fails the assertion.
        SharedPreferences prefs = main.getSharedPreferences("CustomPOISearch", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("Food", true));
        assertTrue(prefs.getBoolean("Parking", false));
        assertFalse(dialog.isShowing());
        // Only Food's pins go; First Aid's stays.
        assertNull(pin(view, "poi_food_court"));
        assertNotNull(pin(view, "poi_first_aid"));
        assertEquals(5, overlays(view).size());
    }

    @Test
    public void layersBelowTheShownRowsKeepTheirPoisAndARowScrolledAwayKeepsItsChange() throws Exception {
        // Eleven layers: five without POIs after Food, so First Aid, Stage, Restrooms and seat lie
        // below the rows the dialog shows at first, and Food's row scrolls away at the end.
        File data = Files.createTempDirectory("layers").toFile();
        for (File f : new File("stubs/server/data").listFiles())
            Files.copy(f.toPath(), new File(data, f.getName()).toPath());
        JsonObject doc = JsonParser.parseString(new String(Files.readAllBytes(new File(data, "layers.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray layers = doc.getAsJsonArray("layers");
        // Each deep copy of the first layer is inserted at index 2, right after Food. Counting
        // down makes them end up in order: after 5 the list reads Parking, Food, Extra 5; after 4
        // it reads Parking, Food, Extra 4, Extra 5; at the end Extra 1..Extra 5 follow Food.
        for (int i = 5; i >= 1; i--) {
            JsonObject extra = layers.get(0).deepCopy().getAsJsonObject();
            extra.addProperty("name", "Extra " + i);
            layers.asList().add(2, extra);
        }
        Files.write(new File(data, "layers.json").toPath(), doc.toString().getBytes(StandardCharsets.UTF_8));
        // The server is restarted on the copy, so the app loads eleven layers.
        restartServer(data);
        try {
            EQMapFragment map = openMap(launch());
            SKMapSurfaceView view = mapView(map);
            Dialog dialog = openLayers(map);
            ListView list = dialog.findViewById(R.id.listviewData);
            // seat, the last row, is not rendered at first, which confirms that some rows start
            // out of view.
            assertNull("all rows shown", layerBox(list, "seat"));
            layerBox(list, "Food").performClick();
            // Scrolling to row 10 takes Food's row out of view; scrolling back must show it still
            // unchecked, so the change is held outside the recycled row view.
            list.setSelection(10);
            host.runMainLooper(200);
            assertNull("Food still shown", layerBox(list, "Food"));
            list.setSelection(0);
            host.runMainLooper(200);
            assertFalse(layerBox(list, "Food").isChecked());

            dialog.findViewById(R.id.mbtnOk).performClick();
            host.runMainLooper(200);
            // Pins under Food are gone, and pins of layers whose rows started out of view are
            // still drawn.
            assertNull(pin(view, "poi_food_court"));
            assertNull(pin(view, "poi_lemonade"));
            assertNotNull(pin(view, "poi_first_aid"));
            assertNotNull(pin(view, "poi_restrooms_west"));
            assertEquals(5, overlays(view).size());
        } finally {
            // Restores the original data even when an assertion fails, because the server field is
            // shared by later tests.
            restartServer(new File("stubs/server/data"));
        }
    }

    @Test
    public void searchShowsTheChosenPointResult() throws Exception {
        EQMapFragment map = openMap(launch());
        // The EQ results list is the first list in the dialog that search() opens.
        ListView results = search(map, "lemonade");
        assertEquals("Lemonade Stand", row(results, 0));
        // The map SDK's nearby results, one without a name; the row shown picks its own place.
        map.onReceivedSearchResults(List.of(place("", -88.1500, 41.5800), place("Corner Cafe", -88.1470, 41.5860)));
        ListView nearby = ((Dialog) get(map, "searchResultsDialog")).findViewById(R.id.listViewSearch);
        assertEquals(1, nearby.getAdapter().getCount());
        // Choosing that row centres the map on the place's own coordinates.
        click(nearby, 0);
        assertAt(-88.1470, 41.5860, mapView(map).getMapCenter());

        // Choosing the EQ result selects it: pin 12344321 is placed at the Point's coordinates and
        // the info bar shows its name.
        click(results, 0);
        // A Point result [lon, lat] is selected there: its name in the info bar.
        assertEquals("Lemonade Stand", map.infoPoiName.getText().toString());
        assertAt(-88.1491, 41.5834, pinById(mapView(map), 12344321).getLocation());
        assertEquals(View.VISIBLE, map.infoBar.getVisibility());
    }

    @Test
    public void tappingTheNoResultsRowDoesNothing() throws Exception {
        EQMapFragment map = openMap(launch());
        int pins = mapView(map).getAllAnnotations().size();
        // A term with no matches yields the placeholder row.
        ListView results = search(map, "zeppelin");
        assertEquals("No Results Found", row(results, 0));
        click(results, 0);
        // The placeholder row is not acted on; the dialog stays for another choice.
        assertTrue("results dialog closed", ((Dialog) get(map, "searchResultsDialog")).isShowing());
        assertEquals(pins, mapView(map).getAllAnnotations().size());
        assertEquals(View.GONE, map.infoBar.getVisibility());
    }

    @Test
    public void poiFromTheScheduleIsShownAtThePolygonsCentre() throws Exception {
        EQMainActivity main = launch();
        // What a schedule row sends: a new map, before any location fix, shows the POI.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("openMap").putExtra("poiId", "poi_north_lot"));
        waitFor(() -> map(main) != null && "North Lot".equals(map(main).infoPoiName.getText().toString()), 10000);
        // The centre of the North Lot's ring (its vertex average), not its first corner.
        assertAt(NORTH_LOT_LON, NORTH_LOT_LAT, pinById(mapView(map(main)), 12344321).getLocation());
        assertAt(NORTH_LOT_LON, NORTH_LOT_LAT, mapView(map(main)).getMapCenter());
    }

    @Test
    public void parkingSocketUpdatesTheCapacityLabelWhileTheMapIsShown() throws Exception {
        EQMainActivity main = launch();
        EQMapFragment map = openMap(main);
        // On opening, the socket hands the current capacity of each monitored lot.
        waitFor(() -> "45".equals(capacity(map, "poi_south_lot")), 5000);
        // A pushed update changes only the label of the lot it names.
        server.pushParking("{\"_id\":\"poi_north_lot\",\"availableParking\":\"87\"}");
        waitFor(() -> "87".equals(capacity(map, "poi_north_lot")), 5000);
        // Leaving the map closes its socket for good: no reconnect 4 s later.
        shadowOf(main).clickMenuItem(0);
        // 5 s covers the 4 s reconnect delay, so a reconnect would have set the field again.
        host.runMainLooper(5000);
        assertNull(get(map, "mWebSocketClient"));

        // A routing address without a port: the socket takes the scheme's default port.
        String routing = EQSettings.getInstance().getRoutingBaseUrl();
        // The routing address is swapped by reflection and put back once the new socket exists;
        // the socket's URI is fixed when it is built.
        ReflectionHelpers.setField(EQSettings.getInstance(), "routingBaseUrl", "http://127.0.0.1");
        EQMapFragment other = openMap(main);
        waitFor(() -> get(other, "mWebSocketClient") != null, 5000);
        ReflectionHelpers.setField(EQSettings.getInstance(), "routingBaseUrl", routing);
        // With no port in the routing address, the socket URI has none either, so the ws scheme's
        // default applies.
        assertEquals("ws://127.0.0.1/parking/updates", ((WebSocketClient) get(other, "mWebSocketClient")).getURI().toString());
    }

    @Test
    public void searchCentringIsNotHeldBackByTheParkingMonitor() throws Exception {
        EQMainActivity main = launch();
        EQMapFragment left = openMap(main);
        waitFor(() -> "45".equals(capacity(left, "poi_south_lot")), 5000);
        // The map left closes its socket, which waits 4 s to reconnect. The new map's socket is
        // open, so its monitor loops every 16 s while it stays alive.
        EQMapFragment map = openMap(main);
        waitFor(() -> "45".equals(capacity(map, "poi_south_lot")), 5000);
        // Centring by name runs while the new map's parking monitor is running.
        map.displayTShirtPOI("North Lot");
        // The centring task completes at once, as the monitor
        // and the wait run on the thread pool.
        waitFor(() -> "North Lot".equals(map.infoPoiName.getText().toString()), 2000);
        // Centred on the ring's vertex average, not its first corner.
        assertAt(NORTH_LOT_LON, NORTH_LOT_LAT, pinById(mapView(map), 12344321).getLocation());
    }

    @Test
    public void friendsLocationMessagesDrawAndMoveTheFriend() throws Exception {
        EQMapFragment map = openMap(launch());
        WebSocketClient friend = new WebSocketClient(new URI("ws://127.0.0.1:18080/location/websocket?deviceId=friend1"), new Draft_17()) {
            public void onOpen(ServerHandshake h) { }
            public void onMessage(String m) { }
            public void onClose(int code, String reason, boolean remote) { }
            public void onError(Exception e) { }
        };
        assertTrue(friend.connectBlocking());
        // Registers this device as the friend's link, so its location messages are routed here.
        friend.send("{\"register\":\"true\",\"DeviceId\":\"friend1\",\"FriendId\":\"" + EQHost.DEVICE_ID + "\"}");
        // Sent again on each poll until pin 9898989 appears, because early messages can arrive
        // before the map handles them.
        waitFor(() -> {
            friend.send("{\"DeviceId\":\"friend1\",\"lat\":41.5861,\"lon\":-88.1472}");
            return pinById(mapView(map), 9898989) != null;
        }, 5000);
        assertAt(-88.1472, 41.5861, pinById(mapView(map), 9898989).getLocation());
        friend.send("{\"DeviceId\":\"friend1\",\"lat\":41.5866,\"lon\":-88.1475}");
        // The same pin id moves to the new latitude; no second pin is expected.
        waitFor(() -> Math.abs(pinById(mapView(map), 9898989).getLocation().getLatitude() - 41.5866) < 1e-9, 5000);
        friend.close();
    }

    @Test
    public void coordinatesPassedInGetAPinTheMapIsCentredOn() throws Exception {
        EQMainActivity main = launch();
        EQMapFragment shown = openMap(main);
        // What a notification's "navigate to safety" sends over the shown map: [lon, lat].
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("openMap").putExtra("coordinate", new double[]{-88.1460, 41.5870}));
        // The wait is for a replacement map with a pin exactly at the passed coordinates.
        waitFor(() -> map(main) != shown && map(main) != null && mapView(map(main)) != null && pinAt(mapView(map(main)), -88.1460, 41.5870), 10000);
        // The layers button is hidden on a map opened for coordinates.
        assertEquals(View.GONE, map(main).getView().findViewById(R.id.btnOverlay).getVisibility());
        // My location fix, some 250 m away, does not move the map off the pin.
        locate(main, map(main));
        host.runMainLooper(500);
        assertAt(-88.1460, 41.5870, mapView(map(main)).getMapCenter());
    }

    /** Opens a new map from the menu, waits for its POIs, and gives it a location fix. */
    private EQMapFragment openMap(EQMainActivity main) throws Exception {
        // The fragment shown now is kept so the wait can tell when a new one has replaced it.
        EQMapFragment shown = map(main);
        shadowOf(main).clickMenuItem(1);
        // The food-court pin is taken as the sign that the POIs have loaded.
        waitFor(() -> map(main) != shown && map(main) != null && mapView(map(main)) != null && pin(mapView(map(main)), "poi_food_court") != null, 10000);
        EQMapFragment map = map(main);
        locate(main, map);
        return map;
    }

    private void locate(EQMainActivity main, EQMapFragment map) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        // Accuracy 5 m; time set to now.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The wait ends once the fragment has taken the fix as currentLocation.
        waitFor(() -> map.currentLocation != null, 5000);
    }

    /** Opens the layers dialog; the system gives the shown dialog window focus, which reveals its list. */
    private Dialog openLayers(EQMapFragment map) throws Exception {
        map.getView().findViewById(R.id.btnOverlay).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof EQMapLayerDialog && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ShadowViewRootImpl) Shadow.extract(dialog.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        host.runMainLooper(200);
        return dialog;
    }

    /** The checkbox of the layer's row, or null while the row is not shown. */
    private static CheckBox layerBox(ListView list, String layer) {
        // Scans only the rendered children, so it returns null for a row that has scrolled out of
        // view.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString().equals(layer))
                return list.getChildAt(i).findViewById(R.id.checkboxData);
        return null;
    }

    private static void restartServer(File data) throws Exception {
        // The old server is stopped before a new one binds the same port 18080; the shared field
        // is reassigned, so later calls use the new server.
        server.stop();
        server = new StubServer(18080, data);
        server.start();
    }

    /** Types the term and submits it; returns the EQ results list of the dialog shown. */
    private ListView search(EQMapFragment map, String term) throws Exception {
        map.imgPoiSearch.performClick();
        map.searchField.setText(term);
        map.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> get(map, "searchResultsDialog") != null && ((Dialog) get(map, "searchResultsDialog")).isShowing(), 15000);
        return ((Dialog) get(map, "searchResultsDialog")).findViewById(R.id.eqListViewSearch);
    }

    private static String row(ListView list, int position) {
        // The row is built fresh from the adapter, independent of which rows are on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.mName)).getText().toString();
    }

    private void click(ListView list, int position) throws Exception {
        // The click is given a view built by the adapter; the looper then runs 200 ms so the
        // handler's work shows.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.runMainLooper(200);
    }

    private static String capacity(EQMapFragment map, String poiId) {
        SKAnnotation a = pin(mapView(map), poiId);
        // Null while the pin is absent; callers compare with "45".equals(...), so null just keeps
        // them waiting.
        return a == null ? null : ((TextView) a.getAnnotationView().getView().findViewById(R.id.capacity)).getText().toString();
    }

    private static EQMapFragment map(EQMainActivity main) {
        Fragment f = main.getFragmentManager().findFragmentById(R.id.container_main);
        // Null while another screen is shown.
        return f instanceof EQMapFragment ? (EQMapFragment) f : null;
    }

    private static SKMapSurfaceView mapView(EQMapFragment map) {
        return (SKMapSurfaceView) get(map, "mapView");
    }

    /** The pin the map keeps for a POI: its id is the POI id's hash. */
    private static SKAnnotation pin(SKMapSurfaceView view, String poiId) {
        // Worked: the pin for "poi_food_court" is the one whose unique id equals
        // "poi_food_court".hashCode().
        return pinById(view, poiId.hashCode());
    }

    private static SKAnnotation pinById(SKMapSurfaceView view, int id) {
        for (SKAnnotation a : view.getAllAnnotations())
            if (a.getUniqueID() == id)
                return a;
        return null;
    }

    private static SKSearchResult place(String name, double lon, double lat) {
        SKSearchResult result = new SKSearchResult();
        // SKSearchResult's name and location are set by reflection to build SDK results with the
        // given coordinates.
        ReflectionHelpers.setField(result, "name", name);
        ReflectionHelpers.setField(result, "location", new SKCoordinate(lon, lat));
        return result;
    }

    private static boolean pinAt(SKMapSurfaceView view, double lon, double lat) {
        for (SKAnnotation a : view.getAllAnnotations())
            if (Math.abs(a.getLocation().getLongitude() - lon) < 1e-9 && Math.abs(a.getLocation().getLatitude() - lat) < 1e-9)
                return true;
        return false;
    }

    private static List<SKPolygon> overlays(SKMapSurfaceView view) {
        List<SKPolygon> polygons = new ArrayList<>();
        // Only SKPolygon values in the view's overlays map are counted; anything else is skipped.
        for (Object o : ((Map<?, ?>) get(view, "overlays")).values())
            if (o instanceof SKPolygon)
                polygons.add((SKPolygon) o);
        return polygons;
    }

    private static void assertAt(double lon, double lat, SKCoordinate c) {
        assertEquals(lon, c.getLongitude(), 1e-9);
        assertEquals(lat, c.getLatitude(), 1e-9);
    }

    private static Object get(Object o, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so a field declared in a
            // superclass is not found and fails the test.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
