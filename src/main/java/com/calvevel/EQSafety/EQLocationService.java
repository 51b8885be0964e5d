/*
 * Runs as a service that is both started and bound. onStartCommand collects the caller's
 * ResultReceiver and starts the config load once. When the config arrives it is sent to every
 * receiver, saved in EQSettings and announced by local broadcast; only then are the telemetry
 * socket opened and location updates requested. Each location fix is sent over the socket when the
 * share setting allows, then used to recompute how often fixes are asked for. Socket messages and
 * config errors also go to all receivers, each as a Bundle with a single key.
 */
package com.calvevel.EQSafety;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.calvevel.EQSafety.APIConfigModels.EQConfigAPIResponse;
import com.calvevel.EQSafety.Models.EQNotification;
import com.calvevel.EQSafety.Models.EQRouteInfo;
import com.calvevel.EQSafety.Models.UserLocation;
import com.calvevel.EQSafety.Models.UserNotification;
import com.calvevel.EQSafety.Models.UserNotifications;
import com.calvevel.EQSafety.Networking.EQError;
import com.calvevel.EQSafety.Networking.EQSignalIdentifier;
import com.calvevel.EQSafety.RestClientConnection.EQRestClient;
import com.google.gson.Gson;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

/**
 * Loads the config, reports my location as UserLocation JSON over the telemetry socket as the share
 * setting and the config's "location-activate" regions allow, and carries find-my-friend messages
 * over that socket. Results go to every ResultReceiver handed in as "internalReceiver".
 */
public class EQLocationService extends Service {

    private static final String LOGTAG = EQLocationService.class.getSimpleName();
    /**
     * Interval in milliseconds used when the config gives no
     * deviceSettings.locationUpdateInterval.
     */
    private static final long DEFAULT_INTERVAL_MS = 16000;
    /**
     * Upper limit for the region-based interval: fifteen minutes, in milliseconds.
     */
    private static final long MAX_INTERVAL_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    /**
     * Set from ANDROID_ID in onCreate. The config call, the socket address and every UserLocation
     * read it, so it must be set before any of them runs.
     */
    public static String DeviceId;

    /**
     * Declaration order matters: the share dialog maps list rows 0 to 2 onto values() by index.
     */
    public enum ShareMyLocation { ALWAYS, IN_EVENT_AREA, NEVER }

    public interface CallBack {
        void onFriendLocationReceived(String message);
        void onRouteCalculation(EQRouteInfo eqRouteInfo);
        void onDestinationReached(String isDestinationReached);
        void onSearchIconVisibilty(String isSearchiocnVisible);
        void onSingleTapDismissEvent(String isSingletap);
        void onNotificationReceived(int notificationType, EQNotification eqNotification);
        void onNotificationListReceived(UserNotifications userNotifications);
        void onNotificationDetailReceived(UserNotification userNotification);
        void onConfgApiLoaded(EQConfigAPIResponse apiConfig);
        void onError(EQError error);
    }

    /**
     * Returned by onBind, so a client in the same process can call public methods such as
     * sendFMFMessage and showShareMyLocation directly.
     */
    public class EQServiceBinder extends Binder {
        public EQLocationService getService() {
            return EQLocationService.this;
        }
    }

    private final IBinder serviceBinder = new EQServiceBinder();
    /**
     * receivers and receiverKeys are parallel lists: the key at index i identifies the receiver at
     * index i. Both are guarded by the receivers lock, because results are sent from network and
     * socket threads.
     */
    private final List<ResultReceiver> receivers = new ArrayList<>();
    private final List<Object> receiverKeys = new ArrayList<>();
    /**
     * Holds the config body once it is loaded. While it is null, each start triggers a load unless
     * one is already running.
     */
    private String configJson;
    private boolean configLoading;
    private WebSocketClient socket;
    private LocationManager locationManager;
    /**
     * The interval last requested from LocationManager. -1 means nothing has been requested yet,
     * so the first computed value always goes through, even 0.
     */
    private long currentMinTime = -1;
    /**
     * The latest level reported by the signal listener, 0 until the first callback. It is copied
     * into each UserLocation.
     */
    private int signalLevel;
    private EQSignalIdentifier signalIdentifier;
    /**
     * Weak, so the service does not keep a finished activity alive. activityTracker updates it.
     */
    private WeakReference<Activity> currentActivity;

    /**
     * Starts the service with an intent that carries no receiver extra.
     */
    public void start(Context context) {
        context.startService(new Intent(context, EQLocationService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        EQSettings.getInstance().init(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Tracks which activity is on screen, for the dialog in showShareMyLocation.
        getApplication().registerActivityLifecycleCallbacks(activityTracker);
        signalIdentifier = new EQSignalIdentifier() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
                // getLevel gives a level from 0 to 4.
                signalLevel = signalStrength.getLevel();
            }
        };
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(signalIdentifier, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
        setServiceAlarm();
        Log.d(LOGTAG, "onCreate DeviceId " + DeviceId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, such as a sticky restart, or an intent without the extra gives no
        // receiver. The config is still loaded in that case.
        ResultReceiver receiver = intent == null ? null : (ResultReceiver) intent.getParcelableExtra("internalReceiver");
        boolean added = receiver != null && addReceiver(receiver);
        // There are three cases. If the config is already here, it is sent only to a newly added
        // receiver, since known receivers already have it. If there is no config and no load is
        // running, a load starts. If a load is running, it will reach the new receiver when it
        // finishes.
        if (configJson != null) {
            if (added) {
                Bundle bundle = new Bundle();
                bundle.putString("apiconfig", configJson);
                receiver.send(0, bundle);
            }
        } else if (!configLoading) {
            loadConfig();
        }
        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    @Override
    public void onDestroy() {
        Log.d(LOGTAG, "onDestroy");
        // Undoes the registrations made in onCreate, so those callbacks do not outlive the
        // service.
        getApplication().unregisterActivityLifecycleCallbacks(activityTracker);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(signalIdentifier, PhoneStateListener.LISTEN_NONE);
        }
        locationManager.removeUpdates(locationListener);
        if (socket != null) {
            socket.close();
            socket = null;
        }
        super.onDestroy();
    }

    /**
     * Keeps each distinct receiver once; receivers handed in again (even as a new parcelled copy)
     * are recognised by their binder.
     */
    private boolean addReceiver(ResultReceiver receiver) {
        // A ResultReceiver writes its binder into the parcel, and every parcelled copy of the same
        // receiver carries that same binder. Reading the binder back therefore gives a key that
        // identifies the original receiver across copies.
        Parcel parcel = Parcel.obtain();
        receiver.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        IBinder binder = parcel.readStrongBinder();
        parcel.recycle();
        // A receiver that wrote no binder is keyed by the object itself, so only the same instance
        // counts as a duplicate.
        Object key = binder != null ? binder : receiver;
        synchronized (receivers) {
            if (receiverKeys.contains(key)) {
                // false marks a duplicate, which tells onStartCommand not to send the config
                // again.
                return false;
            }
            receiverKeys.add(key);
            receivers.add(receiver);
        }
        return true;
    }

    /**
     * Every receiver gets the same Bundle with result code 0. The kind of result is given by its
     * key: "apiconfig", "error" or "message".
     */
    private void sendToReceivers(Bundle bundle) {
        synchronized (receivers) {
            // The lock is held for the whole loop, so addReceiver waits until every send has been
            // handed off.
            for (ResultReceiver receiver : receivers) {
                receiver.send(0, bundle);
            }
        }
    }

    private void loadConfig() {
        // Set before the call, so starts that arrive meanwhile do not load the config twice. Both
        // callbacks clear it, so after a failed load the next start tries again.
        configLoading = true;
        Location last = getLastLocation();
        // The last known position is sent as "lat,lon", for example "35.6,139.7". With no known
        // position an empty string is sent.
        String point = last == null ? "" : last.getLatitude() + "," + last.getLongitude();
        String configUrl = getString(R.string.config_server_url);
        Log.d(LOGTAG, "loading config from " + configUrl);
        Call<String> call = EQRestClient.getClient(configUrl).getAPIConfig(DeviceId, point);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                configLoading = false;
                // A code other than 200, or a null body, is handled like a failure: receivers get
                // an error and configJson stays null.
                if (response.code() != 200 || response.body() == null) {
                    Log.e(LOGTAG, "getAPIConfig http response code: " + response.code());
                    sendError();
                    return;
                }
                configJson = response.body();
                // Stored before anything else, because connectSocket reads the telemetry address
                // from EQSettings and getRegions reads the regions from there.
                EQSettings.getInstance().setConfig(configJson);
                Bundle bundle = new Bundle();
                bundle.putString("apiconfig", configJson);
                sendToReceivers(bundle);
                LocalBroadcastManager.getInstance(EQLocationService.this)
                        .sendBroadcast(new Intent(EQApiConstants.EQ_CONFIGAPI_LOADED));
                // The socket needs the telemetry address from the config, and the interval
                // calculation needs configJson, so both wait until this point.
                connectSocket();
                updateLocationRequests(getLastLocation());
            }

            @Override
            public void onFailure(Throwable t) {
                configLoading = false;
                Log.e(LOGTAG, "getAPIConfig", t);
                sendError();
            }
        });
    }

    private void sendError() {
        Bundle bundle = new Bundle();
        // Carries a default EQError under "error"; the cause itself is only logged.
        bundle.putParcelable("error", new EQError());
        sendToReceivers(bundle);
    }

    private void connectSocket() {
        String telemetryUrl = EQSettings.getInstance().getTelemetryUrl();
        // Without a telemetry address no socket is opened, and each later sendOverSocket calls
        // this method again and drops its text.
        if (telemetryUrl == null) {
            Log.w(LOGTAG, "no telemetry address in the config");
            return;
        }
        try {
            // The device id is appended as the deviceId query parameter. Draft_17 selects the RFC
            // 6455 handshake.
            socket = new WebSocketClient(new URI(telemetryUrl + "?deviceId=" + DeviceId), new Draft_17()) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    Log.d(LOGTAG, "telemetry socket open");
                }

                @Override
                public void onMessage(String message) {
                    Log.d(LOGTAG, "telemetry message " + message);
                    // Called on the client's own thread. Each text frame is passed on unchanged
                    // under "message".
                    Bundle bundle = new Bundle();
                    bundle.putString("message", message);
                    sendToReceivers(bundle);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.d(LOGTAG, "telemetry socket closed " + code + " " + reason);
                }

                @Override
                public void onError(Exception ex) {
                    Log.e(LOGTAG, "telemetry socket", ex);
                }
            };
            // connect returns at once and the handshake completes on the client's thread, so the
            // socket is not yet OPEN when this method returns.
            socket.connect();
        } catch (Exception e) {
            Log.e(LOGTAG, "connectSocket", e);
        }
    }

    /**
     * Sends the text when the socket is open; a closed socket is reopened for the next message.
     */
    private boolean sendOverSocket(String text) {
        // Only an OPEN socket sends. A CONNECTING or CLOSING socket drops the text and is not
        // reconnected.
        if (socket != null && socket.getReadyState() == WebSocket.READYSTATE.OPEN) {
            socket.send(text);
            return true;
        }
        // A missing or CLOSED socket is replaced by a new client. The text is not queued, so it is
        // dropped.
        if (socket == null || socket.getReadyState() == WebSocket.READYSTATE.CLOSED) {
            connectSocket();
        }
        Log.w(LOGTAG, "telemetry socket not connected, not sent: " + text);
        return false;
    }

    public void sendFMFMessage(JSONObject message) {
        sendOverSocket(message.toString());
    }

    private Location getLastLocation() {
        Location best = null;
        // Of the two providers, the fix with the later time wins. A provider that throws is
        // skipped, and if neither gives a fix the result is null.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(LOGTAG, "getLastKnownLocation " + provider + ": " + e);
            }
        }
        return best;
    }

    private JSONArray getRegions() {
        JSONObject activate = EQSettings.getInstance().getLocationActivate();
        JSONArray features = activate == null ? null : activate.optJSONArray("features");
        // The regions are the "features" array of the location-activate object; when either is
        // missing the result is empty.
        return features == null ? new JSONArray() : features;
    }

    private boolean isInActiveRegion(Location location) {
        JSONArray features = getRegions();
        for (int i = 0; i < features.length(); ++i) {
            JSONObject feature = features.optJSONObject(i);
            if (feature == null) {
                continue;
            }
            EQRegion region = new EQRegion(feature);
            // A region counts when it has zero seconds until active and its distance from the
            // location is zero or less.
            if (region.getSecondsUntilActive() == 0 && region.getMetersFromLocation(location) <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * ALWAYS asks at the config's interval, NEVER asks for nothing; the region choice asks less often
     * the longer EQRegion estimates it takes to reach the nearest active region.
     */
    private void updateLocationRequests(Location location) {
        // Uses deviceSettings.locationUpdateInterval in milliseconds. It stays at 16000 when that
        // field or deviceSettings is missing, or when configJson does not parse.
        long interval = DEFAULT_INTERVAL_MS;
        try {
            interval = new JSONObject(configJson).getJSONObject("deviceSettings").optLong("locationUpdateInterval", interval);
        } catch (Exception e) {
            Log.d(LOGTAG, "no locationUpdateInterval in the config");
        }
        ShareMyLocation share = EQSettings.getInstance().getShareMyLocation();
        long minTime = interval;
        // NEVER maps to 0, which below means removing updates and requesting none.
        if (share == ShareMyLocation.NEVER) {
            minTime = 0;
        } else if (share != ShareMyLocation.ALWAYS && location != null) {
            long seconds = EQRegion.getEstimatedSecondsToNearestActiveRegion(getRegions(), location);
            // Example with an interval of 16000 and an estimate of 120 seconds: 120 is below 900,
            // so minTime = max(16000, 60000) = 60000 ms, half the estimated time. From 900 seconds
            // upward, minTime is capped at 900000 ms.
            minTime = seconds >= MAX_INTERVAL_MS / 1000 ? MAX_INTERVAL_MS : Math.max(interval, seconds * 1000 / 2);
        }
        // When the interval is unchanged nothing is done, so fixes at a steady rate do not
        // re-register the listener.
        if (minTime == currentMinTime) {
            return;
        }
        currentMinTime = minTime;
        // Old requests are removed first, so only requests at the new interval stay active.
        locationManager.removeUpdates(locationListener);
        if (minTime == 0) {
            Log.d(LOGTAG, "location sharing off, no updates requested");
            return;
        }
        Log.d(LOGTAG, "requesting location updates every " + minTime + " ms");
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // minDistance is 0, and callbacks run on the main looper whichever thread calls
                // this.
                locationManager.requestLocationUpdates(provider, minTime, 0, locationListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(LOGTAG, "requestLocationUpdates " + provider + ": " + e);
            }
        }
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            ShareMyLocation share = EQSettings.getInstance().getShareMyLocation();
            // ALWAYS sends every fix; the region choice, or no setting, sends only inside an
            // active region; NEVER sends none. The interval is recomputed in every case.
            if (share == ShareMyLocation.ALWAYS || (share != ShareMyLocation.NEVER && isInActiveRegion(location))) {
                // Sent as Gson's JSON of UserLocation. If the socket is not open, the fix is
                // dropped.
                sendOverSocket(new Gson().toJson(toUserLocation(location)));
            }
            updateLocationRequests(location);
        }
    };

    private UserLocation toUserLocation(Location location) {
        UserLocation userLocation = new UserLocation();
        userLocation.DeviceId = DeviceId;
        userLocation.batteryStatus = EQSettings.getInstance().getBatteryStatus();
        userLocation.signalStrengthLevel = signalLevel;
        userLocation.lat = location.getLatitude();
        userLocation.lon = location.getLongitude();
        // The fix time in milliseconds since the epoch, as a string.
        userLocation.dts = String.valueOf(location.getTime());
        userLocation.Heading = String.valueOf(location.getBearing());
        userLocation.speed = String.valueOf(location.getSpeed());
        userLocation.horizontalAccuracy = String.valueOf(location.getAccuracy());
        userLocation.verticalAccuracy = String.valueOf(location.getVerticalAccuracyMeters());
        return userLocation;
    }

    /**
     * The choice dialog opens over the activity on screen (the settings screen's); without one it
     * falls back to the service's own context.
     */
    public void showShareMyLocation() {
        // Uses the activity last created or resumed, if it is still alive.
        Activity activity = currentActivity == null ? null : currentActivity.get();
        Context context = activity != null ? activity : this;
        ShareMyLocation current = EQSettings.getInstance().getShareMyLocation();
        // With no saved setting, "Only in the event area" is preselected. Each row's position
        // equals the enum ordinal, which is also how onClick maps back.
        int checked = (current == null ? ShareMyLocation.IN_EVENT_AREA : current).ordinal();
        String[] choices = {"Always", "Only in the event area", "Never"};
        new AlertDialog.Builder(context)
                .setTitle("Share my location")
                .setSingleChoiceItems(choices, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row, 0 to 2, mapped to values() in declaration
                        // order.
                        EQSettings.getInstance().setShareMyLocation(ShareMyLocation.values()[which]);
                        Log.d(LOGTAG, "share my location: " + ShareMyLocation.values()[which]);
                        dialog.dismiss();
                        // Before the config has loaded, the new setting is only saved; it takes
                        // effect when the config arrives.
                        if (configJson != null) {
                            updateLocationRequests(getLastLocation());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Fires EQServicesAlarmReceiver every 15 minutes so a stopped service is started again.
     */
    private void setServiceAlarm() {
        Intent intent = new Intent(this, EQServicesAlarmReceiver.class);
        intent.setAction("EQLocationService");
        intent.putExtra("service", "EQLocationService");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // An inexact wake-up alarm that first fires fifteen minutes of elapsed time from now.
        // Setting it again with an equal PendingIntent replaces the earlier alarm instead of
        // adding a second one.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    /**
     * The last activity created or resumed becomes current. The reference is cleared only when
     * that same activity is destroyed.
     */
    private final Application.ActivityLifecycleCallbacks activityTracker = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (currentActivity != null && currentActivity.get() == activity) {
                currentActivity = null;
            }
        }
    };
}
