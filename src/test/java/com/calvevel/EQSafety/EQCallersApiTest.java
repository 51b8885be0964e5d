/*
 * Exercises the calls other code makes into EQRegion, EQNotificationUtils, EQSettings with the
 * EQApiMockMethods config, and the Parcelable models, with no server running. region builds
 * GeoJSON Feature objects, location builds bare positions, and roundTrip writes each Parcelable
 * and reads it back. join packs many values into one pipe-separated string, so a single
 * assertEquals checks them all and shows every mismatch at once. field reads private fields by
 * reflection where the class has no getter.
 */
package com.calvevel.EQSafety;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.calvevel.EQSafety.APIConfigModels.ApiEndpoints;
import com.calvevel.EQSafety.APIConfigModels.EQConfigAPIResponse;
import com.calvevel.EQSafety.APIConfigModels.Geojson;
import com.calvevel.EQSafety.APIConfigModels.LocationActivate;
import com.calvevel.EQSafety.Models.EQEvent;
import com.calvevel.EQSafety.Models.EQNotification;
import com.calvevel.EQSafety.Models.EQRouteInfo;
import com.calvevel.EQSafety.Models.UserNotification;
import com.calvevel.EQSafety.Networking.mock.EQApiMockMethods;
import com.calvevel.EQSafety.Overlays.EQOverlayResponse;
import com.calvevel.EQSafety.Overlays.Layer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What callers use of EQRegion, EQNotificationUtils, EQApiMockMethods and the models.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EQCallersApiTest {

    /**
     * A closed ring of lon/lat pairs spanning -88.15 to -88.14 longitude and 41.58 to 41.59
     * latitude. Its last point repeats the first, as GeoJSON rings require.
     */
    private static final String SQUARE = "[[[-88.15,41.58],[-88.14,41.58],[-88.14,41.59],[-88.15,41.59],[-88.15,41.58]]]";

    @Test
    public void regionActiveWindowDistanceAndEstimate() throws Exception {
        JSONObject square = region("{\"start\":\"1481396400\",\"stop\":\"1481400000\"}", "Polygon", SQUARE);
        // The region starts at 1481396400 and the time given is 1481396340, which is 60 seconds
        // early.
        assertEquals(60, EQRegion.getSecondsUntilRegionIsActive(square, 1481396340L));
        // The same instant in milliseconds also gives 60, so the method accepts both units.
        assertEquals(60, EQRegion.getSecondsUntilRegionIsActive(square, 1481396340000L));
        // At the stop time itself the region still counts as active (0); one second later, -1
        // marks it as over.
        assertEquals(0, EQRegion.getSecondsUntilRegionIsActive(square, 1481400000L));
        assertEquals(-1, EQRegion.getSecondsUntilRegionIsActive(square, 1481400001L));
        // Properties with neither start nor stop make the region active at any time.
        assertEquals(0, EQRegion.getSecondsUntilRegionIsActive(region("{}", "Polygon", SQUARE), 5));

        // A point inside the square is 0 m away.
        assertEquals(0, EQRegion.getMetersFromLocationToRegion(square, location(41.585, -88.145)));
        // 0.01 degree north of the square, at 78710 m a degree
        assertEquals(787, EQRegion.getMetersFromLocationToRegion(square, location(41.60, -88.145)));
        // A circle given as a Point with an 800 m radius. 0.006 degree of longitude at this
        // latitude is about 500 m, which is inside the radius, so the distance comes out negative.
        JSONObject circle = region("{\"radius\":800}", "Point", "[-88.145,41.585]");
        assertTrue(EQRegion.getMetersFromLocationToRegion(circle, location(41.585, -88.139)) < 0);
        // A null location counts as unreachable and gives Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, EQRegion.getMetersFromLocationToRegion(square, null));
        // A ring of only two points gives the same Long.MAX_VALUE as a null location.
        assertEquals(Long.MAX_VALUE, EQRegion.getMetersFromLocationToRegion(region("{}", "Polygon", "[[[-88.15,41.58],[-88.14,41.58]]]"), location(41.585, -88.145)));

        // Seconds since the epoch. The three regions below are placed relative to now: active,
        // over an hour ago, and starting in 30 s.
        long now = System.currentTimeMillis() / 1000;
        JSONObject active = region("{\"start\":" + (now - 60) + ",\"stop\":" + (now + 3600) + "}", "Polygon", SQUARE);
        JSONObject expired = region("{\"start\":" + (now - 7200) + ",\"stop\":" + (now - 3600) + "}", "Point", "[-88.001,41.69]");
        JSONObject upcoming = region("{\"start\":" + (now + 30) + "}", "Point", "[-88.0,41.70]");
        JSONArray regions = new JSONArray().put(active).put(expired).put(upcoming);
        // 1574 m south of the active square at 14 m/s
        assertEquals(112, EQRegion.getEstimatedSecondsToNearestActiveRegion(regions, location(41.56, -88.145)));
        // the upcoming region counts for the distance, the expired one does not
        assertEquals(787, EQRegion.getMetersToNearestActivRegion(regions, location(41.69, -88.0)));
        // none active now: no estimate
        assertEquals(Long.MAX_VALUE, EQRegion.getEstimatedSecondsToNearestActiveRegion(new JSONArray().put(expired).put(upcoming), location(41.57, -88.145)));
        // the same place with other regions (a new config) is estimated anew: 787 m at 14 m/s
        assertEquals(56, EQRegion.getEstimatedSecondsToNearestActiveRegion(regions, location(41.57, -88.145)));
    }

    @Test
    public void notificationUtilsOpenTheMapAndPlaceTheMarkerFromLonLat() throws Exception {
        // coordinates are in GeoJSON order, longitude first.
        EQNotification notification = new EQNotification("{\"messageId\":\"m1\",\"server_ts\":1,\"messageType\":\"alert\","
                + "\"subject\":\"s\",\"body\":\"b\",\"expires\":2,\"coordinates\":[-88.145,41.585]}");
        Context context = RuntimeEnvironment.getApplication();
        List<double[]> opened = new ArrayList<>();
        // Collects the coordinate extra of each openMap broadcast. The receiver runs on the main
        // looper, hence the idle call after firing.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                opened.add(intent.getDoubleArrayExtra("coordinate"));
            }
        }, new IntentFilter("openMap"));
        EQNotificationUtils.fireMapOpenEvent(notification, context);
        // Delivers the queued broadcast; without it, opened would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, opened.size());
        // The broadcast keeps the notification's [lon, lat] order unchanged.
        assertArrayEquals(new double[]{-88.145, 41.585}, opened.get(0), 0);

        // A plain Activity is enough to host the map fragment, which is placed into
        // android.R.id.content.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<GoogleMap> maps = new ArrayList<>();
        // The GoogleMap reaches the callback only once the main looper runs, hence the idle call
        // below.
        EQNotificationUtils.createGoogleMapFragment(android.R.id.content, activity.getFragmentManager(), maps::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, maps.size());
        EQNotificationUtils.updateLocationOnTheMap(maps.get(0), notification);
        // Reads the first marker's position by reflection, through fields named markers and
        // position.
        LatLng marker = (LatLng) field(((List<?>) field(maps.get(0), "markers")).get(0), "position");
        // The marker takes latitude from the second array value and longitude from the first. A
        // marker built from the array in the wrong order would fail these checks.
        assertEquals(41.585, marker.latitude, 0);
        assertEquals(-88.145, marker.longitude, 0);
    }

    @Test
    public void mockConfigGivesTheOfflineAddressesAndReadableRegions() throws Exception {
        // execute().body() gives the config JSON as text, which is the form setConfig takes.
        String body = new EQApiMockMethods().getAPIConfig("device", "").execute().body();
        EQSettings settings = EQSettings.getInstance();
        settings.setConfig(body);
        // Six settings are checked at once through join, in this order: API base, routing,
        // telemetry, notification, event screen id, schedule end point.
        assertEquals("https://core.example/|http://routing.example:8990|ws://stream.example:9080/location/websocket"
                + "|ws://stream.example:9080/notification/websocket|EventScreen_Lou1|http://schedule.example:5984/sprint15/schedule_lulou",
                join(settings.getApiBaseUrl(), settings.getRoutingBaseUrl(), settings.getTelemetryUrl(), settings.getNotificationUrl(),
                        settings.getEventScreenId(), settings.getScheduleEndPoint()));
        JSONArray features = settings.getLocationActivate().getJSONArray("features");
        // The config's location-activate entries come back as an object whose features array has
        // six entries.
        assertEquals(6, features.length());
        for (int i = 0; i < features.length(); i++) {
            // Every feature returns -1, so each one's stop time is already past.
            assertEquals(-1, EQRegion.getSecondsUntilRegionIsActive(features.getJSONObject(i)));
            // Every geometry can be measured; one that could not would give Long.MAX_VALUE, like
            // the two-point ring above.
            assertNotEquals(Long.MAX_VALUE, EQRegion.getMetersFromLocationToRegion(features.getJSONObject(i), location(41.585, -88.145)));
        }
        // a config that does not parse keeps the values
        settings.setConfig("{\"apiEndpoints\":");
        assertEquals("https://core.example/", settings.getApiBaseUrl());
        // Puts back an empty config. This class does not extend EQAppTestBase, so nothing else
        // resets the settings singleton for later tests.
        settings.setConfig("{}");
    }

    @Test
    public void parcelableModelsRoundTrip() throws Exception {
        // coordinates carries a third value, 3; getCoordinates returns only longitude and
        // latitude.
        EQNotification n = roundTrip(new EQNotification("{\"messageId\":\"m1\",\"server_ts\":5,\"messageType\":\"route\",\"subject\":\"s\","
                + "\"body\":\"b\",\"image\":\"aW1n\",\"expires\":9,\"coordinates\":[-88.1,41.5,3]}"), EQNotification.CREATOR);
        // The JSON has no priority, yet 10 comes back after the round trip.
        assertEquals("m1|5|route|10|s|b|aW1n|9", join(n.getMessageId(), n.getServer_ts(), n.getMessageType(), n.getPriority(),
                n.getSubject(), n.getBody(), n.getImageString(), n.getExpires()));
        assertArrayEquals(new double[]{-88.1, 41.5}, n.getCoordinates(), 0);

        Gson gson = new Gson();
        // Gson fills EQEvent from keys including _id and _rev, and only then is the event
        // parcelled.
        EQEvent e = roundTrip(gson.fromJson("{\"_id\":\"E1\",\"_rev\":\"2-a\",\"date\":\"d\",\"info\":\"i\",\"location\":\"l\","
                + "\"parking\":\"p\",\"parkingdesc\":\"pd\",\"title\":\"t\",\"html\":\"h\"}", EQEvent.class), EQEvent.CREATOR);
        assertEquals("E1|2-a|d|i|l|p|pd|t|h", join(e.getId(), e.getRev(), e.getDate(), e.getInfo(), e.getLocation(), e.getParking(),
                e.getParkingdesc(), e.getTitle(), e.getHtml()));

        // Numbers the server data leaves out stay null through the parcel
        UserNotification u = roundTrip(gson.fromJson("{\"Title\":\"t\",\"Message\":\"m\",\"CurrentUserId\":4}", UserNotification.class),
                UserNotification.CREATOR);
        // Id and PostedOn were absent, so they are null both before and after the parcel, not 0.
        assertEquals("null|t|m|null|4", join(u.getId(), u.getTitle(), u.getMessage(), u.getPostedOn(), u.getCurrentUserId()));

        // Built with setters rather than from JSON; the round trip must keep all three strings.
        EQRouteInfo route = new EQRouteInfo();
        route.setTimeRequired("5 min");
        route.setDistance("1 km");
        route.setArrival("12:05");
        route = roundTrip(route, EQRouteInfo.CREATOR);
        assertEquals("5 min|1 km|12:05", join(route.getTimeRequired(), route.getDistance(), route.getArrival()));

        // Gson maps the key with spaces, extensible field 2, to a getter. extensible field 1 is
        // absent and stays null.
        EQConfigAPIResponse config = roundTrip(gson.fromJson("{\"apiEndpoints\":{\"core-base\":\"cb\",\"core\":\"c\",\"routing\":\"r\","
                + "\"notification\":\"n\",\"telemetry\":\"t\"},\"skmapsApi\":\"k\",\"eventScreen\":\"es\",\"extensible field 2\":7,"
                + "\"location-activate\":[{\"start\":\"1\",\"stop\":\"2\",\"geojson\":[{\"type\":\"Polygon\",\"coordinates\":" + SQUARE + "}]}]}",
                EQConfigAPIResponse.class), EQConfigAPIResponse.CREATOR);
        ApiEndpoints api = config.getApiEndpoints();
        assertEquals("cb|c|r|n|t|k|es|null|7", join(api.getCoreBase(), api.getCore(), api.getRouting(), api.getNotification(),
                api.getTelemetry(), config.getSkmapsApi(), config.getEventScreen(), config.getExtensibleField1(), config.getExtensibleField2()));
        LocationActivate activate = config.getLocationActivate().get(0);
        Geojson geojson = activate.getGeojson().get(0);
        // Both sides go through JSONArray, so their numbers print the same way whatever type the
        // model holds them in.
        assertEquals("1|2|Polygon|" + new JSONArray(SQUARE), join(activate.getStart(), activate.getStop(), field(geojson, "type"),
                new JSONArray((List<?>) field(geojson, "coordinates"))));

        // The second layer gives only a name, so its alwaysOn must stay null through the parcel,
        // not turn into false.
        EQOverlayResponse overlays = roundTrip(gson.fromJson("{\"_id\":\"L\",\"_rev\":\"3-b\",\"layers\":[{\"name\":\"Parking\",\"alwaysOn\":true,"
                + "\"icon\":\"aWNv\",\"color\":\"#00ff00\",\"alpha\":\"0.5\"},{\"name\":\"Food\"}]}", EQOverlayResponse.class), EQOverlayResponse.CREATOR);
        Layer parking = overlays.getLayers().get(0);
        assertEquals("L|3-b|2|Parking|true|aWNv|#00ff00|0.5|null", join(overlays.getId(), overlays.getRev(), overlays.getLayers().size(),
                parking.getName(), parking.isAlwaysOn(), parking.getIcon(), parking.getColor(), parking.getAlpha(), overlays.getLayers().get(1).isAlwaysOn()));
    }

    /**
     * Joins values with |. A null prints as the text null, which is how the missing fields above
     * are asserted.
     */
    private static String join(Object... values) {
        StringBuilder text = new StringBuilder();
        for (Object value : values)
            text.append(text.length() == 0 ? "" : "|").append(value);
        return text.toString();
    }

    private static JSONObject region(String properties, String type, String coordinates) throws Exception {
        // properties and coordinates are inserted as raw JSON text, so callers must pass valid
        // JSON or the JSONObject constructor throws.
        return new JSONObject("{\"type\":\"Feature\",\"properties\":" + properties + ",\"geometry\":{\"type\":\"" + type
                + "\",\"coordinates\":" + coordinates + "}}");
    }

    private static Location location(double lat, double lon) {
        // The provider name only labels the location. No time, speed or bearing is set.
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinds to the start; without it, createFromParcel would begin reading after the written
        // data.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        // Returns the parcel to the pool once the copy is read.
        parcel.recycle();
        return copy;
    }

    /** The stand-ins (GoogleMap, Marker) and Geojson have no getters for what is checked here. */
    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only in the object's own class, so a field inherited from a
        // superclass would not be found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
