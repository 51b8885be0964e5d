/*
 * Holds app-wide settings in one instance, created with the class, that the services and screens
 * share. Values are volatile, so a value written on one thread is seen by readers on other
 * threads. setConfig replaces all the config-derived values together. The share-my-location choice
 * persists only after init has supplied a context that both the loader and its setter use.
 */
package com.calvevel.EQSafety;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide settings. The addresses and keys come from the config JSON (setConfig) and stay null
 * until a config has been given. The share-my-location choice is kept in the "EQSettings"
 * preferences, so it survives a restart once init has run; the battery status lives in memory.
 */
public class EQSettings {

    private static final String LOGTAG = EQSettings.class.getSimpleName();
    public static final String PREFERENCES = "EQSettings";
    private static final String KEY_SHARE_MY_LOCATION = "shareMyLocation";

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final EQSettings instance = new EQSettings();

    /**
     * Application context from init; null before init, when getPreferences cannot be used and
     * setShareMyLocation keeps the choice only in memory.
     */
    private Context context;

    private volatile EQLocationService.ShareMyLocation shareMyLocation;
    private volatile String batteryStatus;

    private volatile String apiBaseUrl;
    private volatile String routingBaseUrl;
    private volatile String telemetryUrl;
    private volatile String notificationUrl;
    private volatile String mapKey;
    private volatile String eventScreenId;
    private volatile String scheduleEndPoint;
    private volatile JSONObject locationActivate;

    private EQSettings() {
    }

    public static EQSettings getInstance() {
        return instance;
    }

    /**
     * Keeps the application context and loads the stored share choice. An unknown stored value
     * counts as never chosen.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        // Example: a stored name matching a ShareMyLocation constant is loaded; with nothing
        // stored the field keeps whatever it already held, such as a choice made before init.
        String stored = getPreferences().getString(KEY_SHARE_MY_LOCATION, null);
        if (stored != null) {
            try {
                shareMyLocation = EQLocationService.ShareMyLocation.valueOf(stored);
            } catch (IllegalArgumentException e) {
                Log.w(LOGTAG, "unknown share setting " + stored);
                shareMyLocation = null;
            }
        }
    }

    private SharedPreferences getPreferences() {
        // Uses context, so init must have run first.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Null while the user has never chosen.
     */
    public EQLocationService.ShareMyLocation getShareMyLocation() {
        return shareMyLocation;
    }

    /**
     * Stored at once when init has given a context; without one the choice lasts only in memory.
     */
    public void setShareMyLocation(EQLocationService.ShareMyLocation shareMyLocation) {
        this.shareMyLocation = shareMyLocation;
        if (context != null) {
            // apply writes in the background; the field above is already updated, so readers see
            // the new choice at once.
            SharedPreferences.Editor editor = getPreferences().edit();
            if (shareMyLocation == null) {
                // Removing the key makes a later init treat the choice as never made.
                editor.remove(KEY_SHARE_MY_LOCATION);
            } else {
                editor.putString(KEY_SHARE_MY_LOCATION, shareMyLocation.name());
            }
            editor.apply();
        } else {
            Log.w(LOGTAG, "setShareMyLocation before init, not stored");
        }
    }

    /**
     * "LOW" or "OK", as EQBroadCastReceiver sets it; null until the first battery broadcast.
     */
    public String getBatteryStatus() {
        return batteryStatus;
    }

    public void setBatteryStatus(String batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    /**
     * Reads the config in the shape EQApiMockMethods.getAPIConfig gives. The whole JSON is parsed
     * before any value changes, so a config that does not parse leaves the previous values. A key
     * missing from the config gives null for its getter.
     */
    public void setConfig(String configJson) {
        try {
            JSONObject config = new JSONObject(configJson);
            // A config without "apiEndpoints" gives null for the four endpoint urls but still sets
            // the other values.
            JSONObject endpoints = config.optJSONObject("apiEndpoints");
            String base = stringOrNull(endpoints, "core-base");
            String routing = stringOrNull(endpoints, "routing");
            String telemetry = stringOrNull(endpoints, "telemetry");
            String notification = stringOrNull(endpoints, "notification");
            String key = stringOrNull(config, "skmapsApi");
            String eventScreen = stringOrNull(config, "eventScreen");
            String schedule = stringOrNull(config, "schedule");
            JSONObject activate = config.optJSONObject("location-activate");

            apiBaseUrl = base;
            routingBaseUrl = routing;
            telemetryUrl = telemetry;
            notificationUrl = notification;
            mapKey = key;
            eventScreenId = eventScreen;
            scheduleEndPoint = schedule;
            locationActivate = activate;
        } catch (JSONException e) {
            Log.e(LOGTAG, "setConfig could not parse the config", e);
        }
    }

    private static String stringOrNull(JSONObject json, String key) {
        // isNull is true both for an absent key and for a JSON null, so neither comes back as the
        // text "null".
        if (json == null || json.isNull(key)) {
            return null;
        }
        // Other value types come back as text, e.g. a number 443 gives "443".
        return json.optString(key);
    }

    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    public String getRoutingBaseUrl() {
        return routingBaseUrl;
    }

    public String getTelemetryUrl() {
        return telemetryUrl;
    }

    public String getNotificationUrl() {
        return notificationUrl;
    }

    public String getMapKey() {
        return mapKey;
    }

    public String getEventScreenId() {
        return eventScreenId;
    }

    public String getScheduleEndPoint() {
        return scheduleEndPoint;
    }

    /**
     * The "location-activate" GeoJSON FeatureCollection, or null when the config has none.
     */
    public JSONObject getLocationActivate() {
        return locationActivate;
    }
}
