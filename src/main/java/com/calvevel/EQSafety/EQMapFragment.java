/*
 * Shows an SKMaps map in a fragment. It draws layer POIs from a REST API, searches places on that
 * API and in the SDK, draws routes from a routing server, guides the user turn by turn, and shows
 * parking capacity pushed over a WebSocket. onCreateView prepares resources and initializes
 * SKMaps, and onStart attaches the map holder. onSurfaceCreated sets mapView, opens mapViewLatch,
 * loads the layers and starts the 33 ms position estimator. Location fixes update currentPosition
 * under currentPositionSync. During navigation, routeMonitor reschedules itself every 500 ms on
 * stpe: it either updates the instruction bar or reroutes.
 */
package com.calvevel.EQSafety;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.StatFs;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvevel.EQSafety.APIConfigModels.Point;
import com.calvevel.EQSafety.Interface.EQCheckboxListener;
import com.calvevel.EQSafety.Models.EQPoiSearchResultsAdapter;
import com.calvevel.EQSafety.Networking.EQApiMethods;
import com.calvevel.EQSafety.Overlays.EQCustomListOverlay;
import com.calvevel.EQSafety.Overlays.EQOverlayResponse;
import com.calvevel.EQSafety.RestClientConnection.EQRestClient;
import com.google.android.gms.analytics.Tracker;
import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.SKMapsInitSettings;
import com.skobbler.ngx.SKPrepareMapTextureListener;
import com.skobbler.ngx.SKPrepareMapTextureThread;
import com.skobbler.ngx.map.SK3DCameraSettings;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKAnnotationView;
import com.skobbler.ngx.map.SKCalloutView;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapCustomPOI;
import com.skobbler.ngx.map.SKMapPOI;
import com.skobbler.ngx.map.SKMapScaleView;
import com.skobbler.ngx.map.SKMapSettings;
import com.skobbler.ngx.map.SKMapSurfaceListener;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKMapViewStyle;
import com.skobbler.ngx.map.SKPOICluster;
import com.skobbler.ngx.map.SKPolygon;
import com.skobbler.ngx.map.SKPolyline;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.navigation.SKAdvisorSettings;
import com.skobbler.ngx.positioner.SKPosition;
import com.skobbler.ngx.positioner.SKPositionerManager;
import com.skobbler.ngx.search.SKNearbySearchSettings;
import com.skobbler.ngx.search.SKSearchListener;
import com.skobbler.ngx.search.SKSearchManager;
import com.skobbler.ngx.search.SKSearchResult;
import com.skobbler.ngx.search.SKSearchStatus;
import com.skobbler.ngx.util.SKGeoUtils;
import com.skobbler.ngx.util.SKLogging;
import com.vividsolutions.jts.geom.LineSegment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.FramedataImpl1;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

/**
 * Implements every listener it needs itself. It receives SKMaps nearby-search results, texture
 * preparation, map surface gestures, layer checkbox changes from the layers dialog, clicks on the
 * location, cancel and overlay buttons, and location fixes from LocationManager. This lets
 * handlers share fragment state directly.
 */
public class EQMapFragment extends Fragment implements SKSearchListener, SKPrepareMapTextureListener, SKMapSurfaceListener, EQCheckboxListener, View.OnClickListener, LocationListener {

    //static member variables
    private static final String LOGTAG = EQMapFragment.class.getSimpleName();
    /**
     * Tag passed to SKLogging by chooseStoragePath and getAvailableMemorySize.
     */
    private static final String TAG = "MainActivity";
    /**
     * Name of the SharedPreferences file that maps layer names to a checked boolean.
     * connectWebSocket also reads its "Parking" key to decide whether to open the parking socket.
     */
    public static final String CustomPOIPREFERENCES = "CustomPOISearch";
    public static final long MEGA = 2048L;
    /**
     * Delays in milliseconds for runRouteMonitor. launchNavigation and routeMonitor pass the 500
     * ms value.
     */
    private static final int ROUTE_MONITOR_UPDATE_5000 = 5000;
    private static final int ROUTE_MONITOR_UPDATE_1000 = 1000;
    private static final int ROUTE_MONITOR_UPDATE_500 = 500;
    // Map Pin Id - magic number not likely to collide with uniqueIds of POIs
    private static final int NAVIGATION_PIN_ID = 12344321;
    /**
     * Passed to requestLocationUpdates as the minimum time during navigation. Zero asks the
     * provider for fixes as fast as it delivers them.
     */
    private static final int LOCATION_UPDATE_INTERVAL_NAVIGATION = 0;
    private static final int LOCATION_UPDATE_INTERVAL_IDLE = 7500;
    /**
     * Seconds without a socket message before MonitorParkingWebSocketAsyncTask fades the parking
     * icons. It is multiplied by 1000 there, giving 21000 ms.
     */
    private static final int PARKINGWS_DISCONNECTED_AFTER_NO_PING = 21;
    /**
     * Identifier given to the route polyline in displayRoute, so onSingleTap can remove that
     * overlay by id.
     */
    private static final int NAVIGATION_ROUTE = 98765;
    private static final int NAVIGATION_ROUTE_UPDATE = 4321;

    /**
     * Static, so every instance shares it. onCreateView sets it to the chosen storage path plus
     * "/SKMaps/". It must be set before copyOtherResources, prepareMapCreatorFile and
     * setMapSettings, because all of them build their paths on it.
     */
    public static String mapResourcesDirPath = "";

    //result codes sent to the external receiver
    public static final int ACTION_TOOLBAR_DATA = 7;
    /**
     * Result code sent to the external receiver by concludeNavigation, with "destinationreached"
     * set to "true".
     */
    public static final int ACTION_DESTINATION_REACHED = 8;
    /**
     * Result code sent after the layers load when a location was passed in, with
     * "searchiconvisibility" set to "false".
     */
    public static final int ACTION_SEARCH_ICON = 9;

    //options on screen row to let user select routing option
    public enum routeModes { DRIVE, WALK, BESTPARKING };

    //map views
    private SKMapSurfaceView mapView;
    /**
     * Found in onStart inside this fragment's own layout. mapView is taken from it in
     * onSurfaceCreated, and until then mapView is null, which is why background work awaits
     * mapViewLatch first.
     */
    private SKMapViewHolder mapHolder;

    //fragment view
    View rootView;
    /**
     * Application context, kept for the list adapters, for the looper given to
     * requestLocationUpdates, and for decoding the friend icon.
     */
    private Context baseContext;

    //GUI views
    RelativeLayout infoBar;
    TextView infoPoiName;
    private ImageButton btnLocation;
    private ImageButton btnOverlay;
    private ImageView btnCancel;
    EditText searchField;
    ImageView imgPoiSearch;
    /**
     * Top and bottom navigation bars. launchNavigation shows them and concludeNavigation hides
     * them.
     */
    RelativeLayout navigationTop;
    LinearLayout navigationBottom;
    TextView textDirectionDigit;
    TextView textDirectionText;
    ImageView imgNavigationDirection;
    TextView txtDistanceRemaining;
    TextView txtTimeRemaining;
    TextView txtArrivalTime;
    /**
     * The four route option views keep their selection only as their text colour: white means
     * selected and blue means not. getCurrentRouteOption and the start button read that colour
     * back, so any restyling must keep white as the selected colour.
     */
    TextView driveTextView;
    TextView walkTextView;
    TextView directRouteTextView;
    TextView bestParkingTextView;
    TextView txtDebug;
    /**
     * Dimmed to 0.3 alpha when walking is selected and restored to 1.0 for driving.
     */
    LinearLayout drivingOptionsRow;
    ImageView navigationStartImageView;

    //callout/InfoPond views
    private Dialog mapLayersDialog;
    /**
     * Created once on the UI thread by openSearchResultsDialog and reused. Later searches dismiss
     * it and set new click listeners before showing it again.
     */
    private Dialog searchResultsDialog;
    public ListView listviewData;
    /**
     * Backed by addResults, the names from the SKMaps nearby search. onReceivedSearchResults
     * refills that same list and calls notifyDataSetChanged.
     */
    ArrayAdapter adapter;
    /**
     * Backed by the five parallel POI lists, which EQSearchPOIAsyncTask clears and refills in
     * place, so the adapter sees the new rows without being rebuilt.
     */
    EQPoiSearchResultsAdapter eqAdapter;
    // mapping objects
    LayoutInflater layoutInflater;
    /**
     * Built in onResume. launchNavigation applies the pedestrian settings for WALK and the vehicle
     * settings otherwise.
     */
    private SK3DCameraSettings navCameraSettings;
    private SK3DCameraSettings pedestrianCameraSettings;
    int mPoiSearchImageLocation;
    // Annotations
    SKAnnotation mPoi;
    /**
     * Annotation built by drawpoiETA for the ETA callout. It reuses the id of the annotation it
     * stands for.
     */
    SKAnnotation mAnnotationPoi;
    /**
     * Callout view taken from mapHolder in drawpoiETA. showMapCallout and onSingleTap use it
     * whenever it is set.
     */
    SKCalloutView mapPopup;
    View mPoiview;
    LinearLayout calloutView;
    SKSearchResult place;
    private String mPoiDescription;
    private Tracker mTracker;
    /**
     * Null while there is no socket. closeWebSocket and the stale-state branch of connectWebSocket
     * reset it to null, and connectWebSocket reuses a client that is connecting or open.
     */
    private WebSocketClient mWebSocketClient;

    //service communication
    private ResultReceiver internalReceiver;

    //position related variables for management and updates
    private SKPosition currentPosition;
    /**
     * One object, mutated in place by locationUpdated and shared with currentPosition. Code
     * holding it (centerMap, the nearby search) sees the latest latitude and longitude.
     */
    SKCoordinate currentCoordinate;
    /**
     * Monitor for position updates. locationUpdated calls notifyAll on it after every accepted
     * fix, and prepareAndLaunchNavigation waits on it so navigation starts from a fresh fix.
     */
    final Object currentPositionSync = new Object();
    SKPositionerManager positionerManager;

    //progress UI widgets
    private ProgressDialog progressDialog;
    /**
     * Spinner shown while the layers dialog opens. dialogEventsReceiver dismisses it when the
     * dialog broadcasts its focus change.
     */
    private ProgressDialog progressDialogMapLayers;
    private ProgressDialog progressDialogPrepareAndLaunchNav;

    SKCoordinate poiCoordinates;

    //location passed in the arguments bundle
    private SKCoordinate locationCoordinatesOfTicketNumber;

    // current route variables
    public JSONObject routeJSON;
    /**
     * Mode of the last showRoute call. reroute asks again with it, getAndDisplayJSONRoute
     * relaunches navigation with it, and routeMonitor uses it to pick the zoom behaviour.
     */
    routeModes routeMode;
    /**
     * Route points from the first path of routeJSON, in order. Their indices match the "interval"
     * indices of the route instructions, which the per-coordinate tables below rely on.
     */
    private ArrayList<SKCoordinate> routeCoordinates = new ArrayList<>();
    /**
     * For each route coordinate index, the index of the next instruction to announce.
     * launchNavigation fills it, and routeMonitor passes the entry to updateInstructions.
     */
    private ArrayList<Integer> coordinateIndexToInstructionIndex = new ArrayList<>();
    /**
     * For each route coordinate index, the metres left to the end of the route, interpolated by
     * launchNavigation.
     */
    private ArrayList<Double> coordinateIndexToTotalRemainingDistance = new ArrayList<>();
    private ArrayList<Double> intervalToRemainingInstructionDistance =  new ArrayList<>();
    /**
     * For each route coordinate index, the milliseconds left to the end of the route, filled
     * alongside the distance table.
     */
    private ArrayList<Double> coordinateToIndexToTotalRemainingTime = new ArrayList<>();
    private ArrayList<Double> intervalToRemainingInstructionTime = new ArrayList<>();
    /**
     * Street name cut from the last instruction that contained "onto". The final instruction is
     * reworded with it.
     */
    private String previousStreet = null;
    /**
     * Set by routeMonitor just before concludeNavigation, so that call shows the arrival toast and
     * notifies the receiver. initializeNavigationVariables clears it.
     */
    private boolean destinationReached = false;
    /**
     * Interval end index of the last turn for which a warning notification was added. -1 means
     * none yet, so each maneuver point is warned about once.
     */
    private int previousDirectionChangeInstructionCoordinateIndex = -1;
    /**
     * Estimated milliseconds to the next maneuver. updateInstructions sets it, and routeMonitor
     * picks the zoom level from it.
     */
    long timeToInstructionInMS;


    /**
     * Follow modes read by the estimator thread on every tick. POSITION and ROUTE recentre on the
     * user, and NONE leaves the view where it is. Panning, picking a search result or showing a
     * POI sets NONE, and centerMap sets POSITION.
     */
    final public int FOLLOWERMODE_NONE = 0;
    final public int FOLLOWERMODE_POSITION = 1;
    final public int FOLLOWERMODE_ROUTE = 2;
    final public int FOLLOWERMODE_POSITION_AND_HEADING = 3;
    public int followerMode = FOLLOWERMODE_NONE;

    private String BUILDTYPE = "DEBUG";


    /**
     * Fragments are recreated by the system through a public no-argument constructor, so one must
     * exist even though newInstance is the intended entry point.
     */
    public EQMapFragment()
    {
        Log.d(LOGTAG, "empty constructor called");
    }

    /**
     * Puts an empty arguments bundle, so onCreateView reads its -999 defaults and does not centre
     * on a passed location. The container id does not reach the fragment.
     */
    public static EQMapFragment newInstance(int containerViewId, EQNotificationReceiver eqNotificationReceiver)
    {
        Bundle args = new Bundle();
        EQMapFragment fragment = new EQMapFragment();
        fragment.setArguments(args);
        fragment.setExternalReceiver(eqNotificationReceiver);
        return fragment;
    }

    /**
     * lat and lon go into the arguments bundle, which survives recreation. The receiver is only a
     * field: a fragment recreated by the system has none until setExternalReceiver is called
     * again.
     */
    public static EQMapFragment newInstance(double lat, double lon, EQNotificationReceiver receiver)
    {
        Bundle args = new Bundle();
        args.putDouble("lat", lat);
        args.putDouble("lon", lon);

        EQMapFragment fragment = new EQMapFragment();
        fragment.setArguments(args);
        fragment.setExternalReceiver(receiver);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Not cancelable by the user (the fifth argument is false). onSurfaceCreated dismisses it
        // once the map surface exists.
        progressDialog = ProgressDialog.show(getActivity(), "", "Please Wait....", true, false, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                progressDialog.dismiss();
            }
        });

        // The A to J nanosecond logs time each stage of view creation, in order.
        Log.d("onCreateView", "A" + System.nanoTime());
        if(savedInstanceState == null)
            Log.d("Mapfrag", "onCreateView is fresh");
        else
            Log.d("Mapfrag", "onCreateView is recreated with bundle");

        //for map overlay selection and persistence (singleton)
        sharedpreferences = getSharedpreferences();

        //get arguments passed to instance
        Bundle args = getArguments();

        // The receiver comes from newInstance or setExternalReceiver. Without one, destination and
        // search-icon notices are skipped.
        if(internalReceiver != null)
            Log.d("Mapfrag", "receiver set to :" + internalReceiver.toString());
        else
            Log.w("Mapfrag", "receiver was null");

        //lat and lon will be passed in bundle to be centered on if available
        double lat = args.getDouble("lat", -999);
        // -999 is the "not passed" default. Both values must be above it: lat 47.5 with lon
        // missing leaves lon at -999, so no location is used.
        double lon = args.getDouble("lon", -999);
        if(lat > -999 && lon > -999) {
            // The SKCoordinate constructor takes longitude first, as everywhere in this class.
            locationCoordinatesOfTicketNumber = new SKCoordinate(lon, lat);
        }
        else
        {
            locationCoordinatesOfTicketNumber = null;
            Log.d("Mapfrag", "lat, lon not passed in bundle");
        }

        Log.d("onCreateView", "B" + System.nanoTime());

        baseContext = this.getActivity().getApplicationContext();

        locationManager = (LocationManager) this.getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        Log.d("onCreateView", "C" + System.nanoTime());

        // The adapter and the list share addResults, so onReceivedSearchResults can refill the
        // list and notify the adapter.
        adapter = new ArrayAdapter<String>(baseContext, R.layout.eq_searchtext, R.id.result, addResults);
        eqAdapter = new EQPoiSearchResultsAdapter(baseContext, mPoiIdList, mPoiNameList, mPoiDescriptionList, mPoiImagedata);

        Log.d("onCreateView", "D" + System.nanoTime());

        // chooseStoragePath picks internal storage when it has at least 100 KiB free, and
        // otherwise external storage; the SKMaps folder lives under it.
        String applicationPath = chooseStoragePath(this.getActivity());
        mapResourcesDirPath = applicationPath  + "/SKMaps/";

        Log.d("onCreateView", "E" + System.nanoTime());

        // Both copies start their own threads and are not awaited. They run alongside the texture
        // preparation below.
        copyOtherResources();
        prepareMapCreatorFile();

        Log.d("onCreateView", "F" + System.nanoTime());

        // Prepare the map textures and wait for it to finish
        SKPrepareMapTextureThread skPrepThread = new SKPrepareMapTextureThread(getActivity(), mapResourcesDirPath,
                "SKMaps.zip", EQMapFragment.this);
        // join blocks the calling thread until the textures are unpacked into mapResourcesDirPath.
        // onMapTexturesPrepared reports the result, and setMapSettings below points SKMaps at
        // those files.
        skPrepThread.start();

        try
        {
            skPrepThread.join();
        }
        catch(InterruptedException e)
        {
            // An interrupted wait is only logged; setup continues with whatever the texture thread
            // finished.
            e.printStackTrace();
        }

        Log.d("onCreateView", "G" + System.nanoTime());

        // Runs after the textures are prepared and before the layout holding the map holder is
        // inflated.
        setMapSettings();

        Log.d("onCreateView", "H" + System.nanoTime());

        rootView = inflater.inflate(R.layout.eq_maps_fragment, container, false);

        Log.d("onCreateView", "I" + System.nanoTime());

        // Looks up and wires every widget. It needs rootView and must run before onStart, which
        // reads the map holder from the same view.
        initView(rootView);

        AppCompatActivity compatActivity = (AppCompatActivity) getActivity();
        if(compatActivity != null && compatActivity.getSupportActionBar() != null)
            compatActivity.getSupportActionBar().setTitle("MAP");
        else
            Log.w("MAP", "compatActivity was null - could not set title");

        // Lets the fragment take part in the options menu; onPrepareOptionsMenu only defers to the
        // superclass.
        setHasOptionsMenu(true);

        //get instance of dialog - needed for changed field state
        if(mapLayersDialog == null) {
            // initView also guards this, so the dialog exists whichever runs first.
            mapLayersDialog = new EQMapLayerDialog(getActivity());
        }

        //prepare broadcast receiver listener
        dialogEventsIntentFilter = new IntentFilter(EQMapLayerDialog.Broadcasts.FocusChanged);

        //register receiver with local broadcast manager
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        // Registered here and unregistered in onDestroyView, so the receiver lives as long as the
        // view.
        lbm.registerReceiver(dialogEventsReceiver, dialogEventsIntentFilter);

        Log.d("onCreateView", "J" + System.nanoTime());

        return rootView;
    }

    /**
     * The receiver gets ACTION_DESTINATION_REACHED and ACTION_SEARCH_ICON bundles. Set it before
     * the fragment is shown to receive both.
     */
    public void setExternalReceiver(EQNotificationReceiver receiver)
    {
        internalReceiver = receiver;
    }


    @Override
    public void onPause() {
        super.onPause();
        // mapHolder is null when the fragment pauses before onStart has run.
        if(mapHolder != null)
            mapHolder.onPause();

        //only unbindService and set mBound to false if mBound is true
        //if mBound is false, unbind service has already been called
        try {
            // mBound stops a second unbindService for one binding. Any exception is printed and
            // pausing continues.
            if (mBound) {

                //Only if mConnection initialized
                if (mConnection != null)
                    getActivity().unbindService(mConnection);

                mBound = false;
            }

        }
        catch(Exception e)
        {
            System.out.println("Exception" + e);
        }

        //hide search field at least
        setSearchFieldVisibility(false);

        //close websocket if connected - does nothing if null
        closeWebSocket();
        // The monitor is created in onResume, so it exists here. cancel(true) interrupts its 16 s
        // sleep, which ends the loop.
        monitorParkingWebSocketAsyncTask.cancel(true);

        try {
            // Pairs with addFlags in onResume, so the screen may turn off while the map is not
            // shown.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch(Exception e)
        {
            Log.e(LOGTAG, "Could not remove FLAG_KEEP_SCREEN_ON: " + e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-registers this fragment for fixes with no minimum time and clears the position
        // history, after onStop removed the listener.
        initializeLocationUpdates(0);
        if(mapHolder != null)
            mapHolder.onResume();
        // Returns without connecting unless the "Parking" layer is checked and mapView exists. On
        // first start the surface may not exist yet; displaySelectedLayerPOI connects once parking
        // POIs are drawn.
        connectWebSocket();
        // The monitor loops only while isWebSocketConnectionAlive is true. If the socket is not
        // yet alive it ends at once, and onOpen starts a fresh one when the socket opens.
        monitorParkingWebSocketAsyncTask = new MonitorParkingWebSocketAsyncTask();
        monitorParkingWebSocketAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        setSearchFieldVisibility(false);

        // Setting of 3D perspective applies the next time we display a route
        navCameraSettings = new SK3DCameraSettings();
        // Vehicle camera: distance 130 and centre 0.22. The pedestrian camera below uses a closer
        // distance of 50.
        navCameraSettings.setDistance(130);
        navCameraSettings.setCenter(0.22f);
        pedestrianCameraSettings = new SK3DCameraSettings();
        pedestrianCameraSettings.setDistance(50);
        pedestrianCameraSettings.setCenter(0.22f);

        try {
            // Keeps the screen on while the map is visible; onPause clears the flag.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch(Exception e)
        {
            Log.e(LOGTAG, "Could not add FLAG_KEEP_SCREEN_ON: " + e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The holder is looked up in this fragment's own layout: while this map replaces another,
        // the activity's view tree still holds the other map's holder.
        mapHolder = (SKMapViewHolder) rootView.findViewById(R.id.map_surface_holder);

        // Routes map gestures and surface creation to this fragment's SKMapSurfaceListener
        // methods.
        mapHolder.setMapSurfaceListener(EQMapFragment.this);

        // Scale view configuration
        mapHolder.setScaleViewEnabled(true);
        // Turns on the scale bar and places it with these SDK offsets.
        mapHolder.setScaleViewPosition(0, 0, 9, 12);

        SKMapScaleView scaleView = mapHolder.getScaleView();
        // Sets the scale bar's lighter colour to opaque light pink (alpha 255, red 255, green 200,
        // blue 200).
        scaleView.setLighterColor(Color.argb(255, 255, 200, 200));
        scaleView.setFadeOutEnabled(true);
        // Miles and feet, matching the units formatDistance shows in the navigation bars.
        scaleView.setDistanceUnit(SKMaps.SKDistanceUnitType.DISTANCE_UNIT_MILES_FEET);
    }

    @Override
    public void setCheckedValue(boolean isChecked, String value)
    {
        // Called by the layers dialog adapter for each checkbox change. The choice is only staged
        // in editorSelectedMapLayers: the OK button commits it and Cancel clears it. The editor is
        // created in onClick before the dialog shows.
        analyticsRecordEventAction("MAP-Category", "Layer click: " + value + " " + (isChecked ? "checked" : "UN-checked"));
        editorSelectedMapLayers.putBoolean(value, isChecked);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the registration in onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dialogEventsReceiver);
    }

    /**
     * SKMaps is set up in onCreateView, so it is torn down here and not when the map stops: a map
     * that comes back without a new view keeps working. The estimator thread ends.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deallocate data, surfaces, etc from static context variable
        SKMaps.getInstance().destroySKMaps();
        // If the surface was never created, the thread was never started and the interrupt has no
        // effect.
        locationEstimaterThread.interrupt();
    }

//-----------------------------------------------------------------------------------------------------------------
//
// CUSTOM VIEW MANAGEMENT METHODS
//
//------------------------------------------------------------------------------------------------------------------

    private void initView(View rootView)
    {
        //UI WIDGET MANAGEMENT CODE
        //Search Field, Location Button, Layer Menu Button
        navigationTop = (RelativeLayout) rootView.findViewById(R.id.navigationTop);
        // Navigation bars and the bottom info bar from the fragment layout; later code toggles
        // their visibility.
        navigationBottom = (LinearLayout) rootView.findViewById(R.id.navigationBottom);
        infoBar = (RelativeLayout) rootView.findViewById(R.id.infoBar);

        textDirectionText = (TextView) rootView.findViewById(R.id.textDirectionText);
        textDirectionDigit = (TextView) rootView.findViewById(R.id.textDirectionDigit);
        imgNavigationDirection = (ImageView) rootView.findViewById(R.id.imgNavigationDirection);
        txtTimeRemaining = (TextView) rootView.findViewById(R.id.txtTimeRemaining);
        txtDistanceRemaining = (TextView) rootView.findViewById(R.id.txtDistanceRemaining);
        txtArrivalTime = (TextView) rootView.findViewById(R.id.txtArrivalTime);

        // The location, cancel and overlay buttons go to this fragment's onClick, wired at the end
        // of this method.
        btnOverlay = (ImageButton) rootView.findViewById(R.id.btnOverlay);
        btnCancel = (ImageView) rootView.findViewById(R.id.navigationCancel);
        btnLocation = (ImageButton) rootView.findViewById(R.id.btnLocation);

        imgPoiSearch = (ImageView) rootView.findViewById(R.id.imgPoiSearch);
        searchField = (EditText) rootView.findViewById(R.id.searchField);
        // Focus in touch mode is needed so requestFocus in setSearchFieldVisibility can raise the
        // keyboard.
        searchField.setFocusable(true);
        searchField.setFocusableInTouchMode(true);

        //toggle the search field when the search image is tapped
        imgPoiSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The search icon is hidden while the field shows; onSingleTap brings the icon
                // back.
                if(searchField.getVisibility() == View.GONE)
                {
                    analyticsRecordEventAction("MAP-Category", "Map-Search Click SHOW.");
                    setSearchFieldVisibility(true);
                    setSearchImageVisibility(false);

                }
                else if(searchField.getVisibility() == View.VISIBLE)
                {
                    analyticsRecordEventAction("MAP-Category", "Map-Search Click HIDE.");
                    setSearchFieldVisibility(false);
                }
            }
        });

        // Posted to stpe rather than run on the UI thread. executeSearchRequest waits up to 10 s
        // for the server search and then waits for a runnable on the UI thread, which could not
        // run if the UI thread itself were waiting.
        final Runnable executeSearchRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    executeSearchRequest(searchField.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Labels the keyboard action "Search" and uses KEYCODE_ENTER as its action id, which the
        // editor listener checks.
        searchField.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // KeyEvent.KEYCODE_ENTER is the action id passed to setImeActionLabel above.
                boolean execute = false;

                //Default Key
                if (actionId == KeyEvent.KEYCODE_ENTER)
                    execute = true;

                //Android Default Action
                if(actionId == EditorInfo.IME_ACTION_SEARCH)
                    execute = true;

                // An Enter press with at least one character turns a pending delayed search into
                // an immediate one. If the delayed search already finished, a new one runs. If
                // cancel fails because the search is already running, nothing new starts. A null
                // future, when no text changed yet, also starts nothing. The immediate run uses
                // execute, so executeSearchFuture keeps the old future.
                if(execute && v.getText().length() >= 1)
                {
                    boolean startTimer = false;
                    if (executeSearchFuture != null) {
                        if (executeSearchFuture.isDone())
                            startTimer = true;
                        else
                            startTimer = executeSearchFuture.cancel(false);
                    }

                    if (startTimer)
                        stpe.execute(executeSearchRunnable);

                    return true;
                }
                else
                    return false;
            }
        });

        //search automatically two seconds after the last text change
        searchField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
            // Debounces typing. Each change cancels the pending search and schedules a new one
            // 2000 ms later. Typing "caf" at 0, 0.5 and 1.0 s runs one search at 3.0 s. A change
            // while a search is already running schedules nothing, because cancel returns false.
            @Override
            public void afterTextChanged(Editable s)
            {
                if(s.length() >= 1) {
                    boolean startTimer = true;
                    if(executeSearchFuture != null) {
                        if(!executeSearchFuture.isDone())
                            startTimer = executeSearchFuture.cancel(false);
                    }

                    if(startTimer)
                        executeSearchFuture = stpe.schedule(executeSearchRunnable, 2000, TimeUnit.MILLISECONDS);
                }
            }
        });

        // Shows the search icon when the view is first built; the field itself stays hidden until
        // it is tapped.
        setSearchImageVisibility(true);

        infoPoiName = (TextView) rootView.findViewById(R.id.poiName);

        // The drive, walk, direct-route, best-parking and start views share one listener, which
        // compares the clicked view with each field.
        driveTextView = (TextView) rootView.findViewById(R.id.driveButton);
        driveTextView.setOnClickListener(navigationTypeButtonClicks);

        walkTextView = (TextView) rootView.findViewById(R.id.walkButton);
        walkTextView.setOnClickListener(navigationTypeButtonClicks);

        directRouteTextView = (TextView) rootView.findViewById(R.id.directRouteButton);
        directRouteTextView.setOnClickListener(navigationTypeButtonClicks);

        bestParkingTextView = (TextView) rootView.findViewById(R.id.bestParkingButton);
        bestParkingTextView.setOnClickListener(navigationTypeButtonClicks);

        navigationStartImageView = (ImageView) rootView.findViewById(R.id.navigationStart);
        navigationStartImageView.setOnClickListener(navigationTypeButtonClicks);


        // Row holding the direct-route and best-parking options; the option listener dims it for
        // walking.
        drivingOptionsRow = (LinearLayout) rootView.findViewById(R.id.drivingOptions);

        //ensure valid instance of dialog for onclick event handler - generally a null
        if(mapLayersDialog == null) {
            mapLayersDialog = new EQMapLayerDialog(getActivity());
        }

        // The layers dialog uses this layout. displayMapLayersDialog and unhideMapOverlayViews
        // look up its list and buttons by id.
        mapLayersDialog.setContentView(R.layout.eq_overlay_layout);

        btnLocation.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnOverlay.setOnClickListener(this);
    }

    /**
     * Safe to call before initView; the null check skips the call until the icon exists.
     */
    public void setSearchImageVisibility(boolean isVisible)
    {
        if(imgPoiSearch != null) {
            if(isVisible)
                imgPoiSearch.setVisibility(View.VISIBLE);
            else
                imgPoiSearch.setVisibility(View.GONE);
        }
    }

    /**
     * The current destination. Long press, annotation selection, search results and POI lookups
     * set it. showInfoBar, showRoute and showMapCallout read it, so it must be set before those
     * are called.
     */
    SKCoordinate poiCoordinate;
    /**
     * From the application context in onCreateView. Registration and removal of this fragment as
     * listener go through it.
     */
    public LocationManager locationManager = null;
    /**
     * Last accepted fix. launchNavigation does nothing while it is null. routeMonitor,
     * findNextInstruction and updateInstructions read it on the stpe thread.
     */
    public Location currentLocation = null;

    //plots the location passed in the arguments with the "seat" layer icon
    private void plotAnnotationPointOnMap(SKCoordinate locationCoordinatesTicketNumber)
    {
        try {
            // The pin uses the icon of the layer named "seat". Without such a layer, indexOf
            // returns -1, get throws, and the catch logs the error without plotting.
            positionofOverlays = mPoiName.indexOf("seat");

            // The id given to the constructor is replaced by setUniqueID(count) further down.
            SKAnnotation annotation = new SKAnnotation(1);
            annotation.setLocation(locationCoordinatesTicketNumber);
            // Hidden below zoom level 5.
            annotation.setMininumZoomLevel(5);
            annotation.setAnnotationType(39);

            String imagedata = mPoiImage.get(positionofOverlays);
            Bitmap bp = Base64ToBitMap(imagedata);
            annotation.setAnnotationType(39);

            SKAnnotationView annotationView = new SKAnnotationView();
            RelativeLayout customView = (RelativeLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.eq_custom_map_overlays, null, false);
            annotationView.setView(customView);
            ImageView imgdata = (ImageView) customView.findViewById(R.id.ImageViewOverlays);
            imgdata.setImageBitmap(bp);
            annotation.setAnnotationView(annotationView);

            // count grows with each such pin, so repeated calls get distinct ids.
            annotation.setUniqueID(count);
            count++;

            mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
        }
        catch(Exception e)
        {
            Log.e(LOGTAG, "TicketError", e);
        }
    }
    //copies the GPXTracks and images assets into the map resources folder
    private void copyOtherResources()
    {
        // Runs on its own thread and is not joined, so the copy may still be running when SKMaps
        // initializes.
        new Thread(){
            @Override
            public void run() {
                try {
                    String tracksPath = mapResourcesDirPath + "GPXTracks";
                    File tracksDir = new File(tracksPath);
                    // mkdirs creates any missing parent folders, such as SKMaps itself on a first
                    // run.
                    if(!tracksDir.exists()) {
                        tracksDir.mkdirs();
                    }
                    copyAssetsToFolder(getActivity().getAssets(), "GPXTracks",  mapResourcesDirPath + "GPXTracks");

                    String imagesPath = mapResourcesDirPath + "images";
                    File imagesDir = new File(imagesPath);
                    if(!imagesDir.exists()) {
                        imagesDir.mkdirs();
                    }
                    copyAssetsToFolder(getActivity().getAssets(), "images",  mapResourcesDirPath + "images");

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    //copies all assets of a folder into the destination folder
    private static void copyAssetsToFolder(AssetManager assetManager, String sourceFolder,  String destinationFolder) throws IOException
    {
        // Lists only the top level of the asset folder. copyAsset copies the entries that are
        // files and skips entries that list children, so subfolders are not copied.
        String assets[] = assetManager.list(sourceFolder);
        File destFolderFile = new File(destinationFolder);
        if(!destFolderFile.exists()) {
            destFolderFile.mkdirs();
        }
        copyAsset(assetManager, sourceFolder, destinationFolder, assets);
    }
    ////////GET inputStream From ASSETS copy File and put outputStream in the Destination
    private static void copyAsset(AssetManager assetManager, String sourceFolder, String destinationFolder, String... assetsNames) throws IOException
    {
        // An asset path that lists no children is taken to be a file. For example
        // "GPXTracks/a.gpx" lists nothing and is copied, while a subfolder lists its files and is
        // skipped.
        for (String asset : assetsNames)
        {
            String[] files;

            files = assetManager.list(sourceFolder + "/" + asset);

            if(files == null || files.length == 0) //is a file
            {
                // Opened before the try, so the destination file is created or truncated even when
                // reading the asset then fails. That failure is swallowed, and both streams are
                // closed in finally.
                OutputStream destinationStream = new FileOutputStream(new File(destinationFolder + "/" + asset));
                InputStream assetStream = null;
                try {
                    assetStream = assetManager.open(sourceFolder + "/" + asset);
                    ByteStreams.copy(assetStream, destinationStream);
                } catch (Exception e) {
                }finally{
                    if(assetStream != null)
                        assetStream.close();
                    destinationStream.close();
                }
            }
        }
    }
    //copies the map creator and log files into the map resources folder
    private void prepareMapCreatorFile()
    {
        // prepare files on another thread

        Thread prepareMapCreatorFileThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Lowers the thread's priority so the copying competes less with startup work
                    // on other threads.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                    String mapCreatorFolderPath = mapResourcesDirPath + "MapCreator";
                    File mapCreatorFolder = new File(mapCreatorFolderPath);
                    if (!mapCreatorFolder.exists()) {
                        mapCreatorFolder.mkdirs();
                    }
                    // Copies one named asset from each folder rather than the whole folder.
                    copyAsset(getActivity().getAssets(), "MapCreator", mapCreatorFolderPath, "mapcreatorFile.json");

                    String logFolderPath = mapResourcesDirPath + "logFile";
                    File logFolder = new File(logFolderPath);
                    if (!logFolder.exists()) {
                        logFolder.mkdirs();
                    }
                    copyAsset(getActivity().getAssets(), "logFile", logFolderPath, "Seattle.log");

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
        prepareMapCreatorFileThread.start();

    }
    /**
     * Points SKMaps at the unpacked resources and the day style, sets up the English voice
     * advisor, applies the map key from EQSettings, then initializes the SDK singleton. onDestroy
     * tears that singleton down.
     */
    private void setMapSettings(){
        SKMapsInitSettings initMapSettings = new SKMapsInitSettings();
        // Some basic map settings may be configured at this stage
        initMapSettings.setMapResourcesPaths(mapResourcesDirPath, new SKMapViewStyle(mapResourcesDirPath + "daystyle/", "daystyle.json"));
        // Advisor config and language paths live under the resources folder. Joining with a
        // leading slash doubles the separator, which the file system reads as one.
        SKAdvisorSettings advisorSettings = initMapSettings.getAdvisorSettings();
        advisorSettings.setAdvisorConfigPath(mapResourcesDirPath + "/Advisor");
        advisorSettings.setResourcePath(mapResourcesDirPath + "/Advisor/Languages");
        advisorSettings.setLanguage(SKAdvisorSettings.SKAdvisorLanguage.LANGUAGE_EN);
        advisorSettings.setAdvisorVoice("en");
        initMapSettings.setAdvisorSettings(advisorSettings);
        ///MapKey
        String mapkey  = EQSettings.getInstance().getMapKey();

        // The key is set on the singleton before initializeSKMaps runs with these settings.
        SKMaps.getInstance().setApiKey(mapkey);
        SKMaps.getInstance().initializeSKMaps(getActivity(), initMapSettings);
    }
    private static String chooseStoragePath(Context context) {

        // The threshold is 100 * 1024 = 102,400 bytes. With at least that much free internal
        // storage, the app files folder is used. Otherwise external storage is used if it has that
        // much.
        if (getAvailableMemorySize(Environment.getDataDirectory().getPath()) >= 100 * 1024) {
            if(context != null && context.getFilesDir() != null)
                return context.getFilesDir().getPath();
        } else {
            // The directory getExternalFilesDir could be null for emulators
            if(context != null && context.getExternalFilesDir(null) != null && getAvailableMemorySize(context.getExternalFilesDir(null).toString()) >= 100 * 1024)
                return context.getExternalFilesDir(null).toString();
        }

        // Neither storage passed the check. The method falls back to the internal folder, then the
        // external one, and returns null only when both are missing.
        SKLogging.writeLog(TAG, "There is not enough memory on any storage, but return internal memory", 0);
        return context != null && context.getFilesDir() != null
                ? context.getFilesDir().getPath()
                : context != null && context.getExternalFilesDir(null) != null
                ? context.getExternalFilesDir(null).toString()
                : null;
    }

    /**
     * Returns free bytes at path, or 0 when StatFs cannot read it, so an unreadable path counts as
     * too small. getAvailableBytes is looked up by reflection so the code still runs where the
     * method does not exist.
     */
    private static long getAvailableMemorySize(String path) {
        StatFs statFs = null;
        try {
            statFs = new StatFs(path);
        } catch (IllegalArgumentException ex) {
            SKLogging.writeLog("SplashActivity", "Exception when creating StatF ; message = " + ex, 0);
        }

        if (statFs != null) {
            long bytesAvailable = 0;
            Method getBytesAvailableInLollipopAndGreater = null;
            try {
                getBytesAvailableInLollipopAndGreater = statFs.getClass().getMethod("getAvailableBytes");
            } catch (NoSuchMethodException e) {
                SKLogging.writeLog(TAG, "Exception at getAvailableMemorySize method = " + e.getMessage(), 0);
            }

            if (getBytesAvailableInLollipopAndGreater != null) {
                try {
                    SKLogging.writeLog(TAG, "Using new API for getAvailableMemorySize method !!!", 0);
                    bytesAvailable = (Long) getBytesAvailableInLollipopAndGreater.invoke(statFs);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // Casting to long before multiplying avoids int overflow. For example,
                    // 1,000,000 blocks of 4096 bytes is 4,096,000,000, above the int maximum of
                    // 2,147,483,647.
                    bytesAvailable = (long) statFs.getAvailableBlocks() * (long) statFs.getBlockSize();
                }
            } else
                bytesAvailable = (long) statFs.getAvailableBlocks() * (long) statFs.getBlockSize();

            return bytesAvailable;
        }

        return 0;
    }
    /**
     * Searches the POI server for searchTerm asynchronously. For each result it sets poiCoordinate
     * and queues a task that waits for the map, then shows the info bar and centres the map.
     */
    public void displayTShirtPOI(String searchTerm)
    {
        EQApiMethods restService = EQRestClient.getClient(EQSettings.getInstance().getApiBaseUrl());
        Call<String> call = restService.getSearchResultPOI(searchTerm);
        call.enqueue(new Callback<String>()
        {
            @Override
            public void onResponse(Response<String> response)
            {
                try
                {
                    if(response.body().length() > 0)
                    {
                        String eqResponse = response.body();  //EQ Search returns String not Json String
                        // The body is a JSON array. Each element has value.properties with name
                        // and description, and value.geometry with a GeoJSON type and coordinates
                        // in longitude, latitude order.
                        JSONArray mResponce = new JSONArray(eqResponse);
                        for(int i = 0; i < mResponce.length(); i++)
                        {
                            JSONObject objData = (JSONObject)mResponce.get(i);
                            final String poiNameSearch = objData.getJSONObject("value").getJSONObject("properties").getString("name");
                            final String poiDescription = objData.getJSONObject("value").getJSONObject("properties").getString("description");

                            if (objData.getJSONObject("value").getJSONObject("geometry").getString("type").equals("Point"))
                            {
                                JSONArray coordinateList = objData.getJSONObject("value").getJSONObject("geometry").getJSONArray("coordinates");

                                if(poiDescription != null & poiNameSearch != null) {
                                    // GeoJSON lists longitude first, which matches the
                                    // SKCoordinate argument order.
                                    poiCoordinate = new SKCoordinate(coordinateList.getDouble(0), coordinateList.getDouble(1));
                                }
                            }
                            else if(objData.getJSONObject("value").getJSONObject("geometry").getString("type").equals("Polygon"))
                            {
                                // Only the first ring of the polygon is read; its vertex average
                                // becomes the point shown.
                                ArrayList<Point> pointsData = new ArrayList<Point>();
                                JSONArray coordinatesList = objData.getJSONObject("value").getJSONObject("geometry").getJSONArray("coordinates");
                                for (int j = 0; j < coordinatesList.getJSONArray(0).length(); j++) {
                                    JSONArray coordinate = coordinatesList.getJSONArray(0).getJSONArray(j);
                                    double lon = coordinate.getDouble(0);
                                    double lat = coordinate.getDouble(1);

                                    pointsData.add(new Point(lat, lon));
                                }
                                double[] centerLocation = centroid(pointsData);

                                if(centerLocation != null & (poiNameSearch != null & poiDescription != null)) {

                                    poiCoordinate = new SKCoordinate(centerLocation[0], centerLocation[1]);
                                }
                            }   //end else-if centroid code

                            // execute() uses the shared serial executor. While mapViewLatch is
                            // closed, these tasks also hold back later execute() tasks, such as
                            // prepareAndLaunchNavigation's.
                            new AsyncTask<String, Void, String[]>()
                            {
                                @Override
                                protected String[] doInBackground(String... params)
                                {
                                    //wait for the MapView so we can center
                                    try
                                    {
                                        mapViewLatch.await();
                                    }
                                    catch(Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                    return params;
                                }

                                @Override
                                protected void onPostExecute(String[] poiInfo)
                                {
                                    // Runs on the UI thread. showInfoBar also asks for a route to
                                    // poiCoordinate.
                                    showInfoBar(poiInfo[0], poiInfo[1]);
                                    mapView.centerMapOnPosition(poiCoordinate);
                                    super.onPostExecute(poiInfo);
                                }
                            }.execute(poiNameSearch, poiDescription);
                        } //end for loop
                    } //end if length > 0
                }
                catch(Exception e)
                {
                    Log.e("EqMapFragment", "displayTshirtPOI", e);
                }
            }

            @Override
            public void onFailure(Throwable t)
            {
                Log.e("EQMapActivity", "displayTshirtPOI", t);
            }
        });
    }

    public void prepareAndLaunchNavigation(SKCoordinate coordinate, final routeModes routeOption)
    {
        // Set first, so the route request made later uses this destination.
        poiCoordinate = coordinate;

        // Runs on the serial executor. It blocks until the next accepted fix and until the map
        // surface exists, then launches navigation on the UI thread. If no further fix arrives,
        // this task and later execute() tasks stay blocked.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                //wait for the next position update
                synchronized(currentPositionSync)
                {
                    try
                    {
                        // wait returns after the next notifyAll from locationUpdated, so a fix
                        // that arrived earlier does not count; navigation starts from a new one.
                        currentPositionSync.wait();
                    }
                    catch(Exception ex)
                    {
                        Log.e(LOGTAG, "Synchronized error");
                        ex.printStackTrace();
                    }
                }

                //wait for the MapView so we can display route
                try
                {
                    mapViewLatch.await();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                // launchNavigation reads routeJSON, so a route must already have been fetched, for
                // example through showInfoBar or showRoute.
                launchNavigation(routeOption);

                super.onPostExecute(aVoid);
            }
        }.execute();

        Log.d(LOGTAG, "exiting prepareAndLaunchNavigation");
    }


//-----------------------------------------------------------------------------------------------------------------
//
// END CUSTOM VIEW MANAGEMENT METHODS
//
//------------------------------------------------------------------------------------------------------------------

    /*
        PURPOSE:        Execute Search Request
        BUSINESS RULES: Use EQ API First and then SK Maps API If Necessary
     */
public void executeSearchRequest(final String searchTerm)
{
    // The manager reports to this fragment, so nearby results arrive in onReceivedSearchResults,
    // on their own schedule.
    final SKSearchManager searchManager = new SKSearchManager(this);   //use skobbler listener fnxs
    final SKNearbySearchSettings nearbySearchObject = new SKNearbySearchSettings();
    boolean eqSearchSuccess = false;
    boolean skSearchSuccess = false;

    //search EQ server first
    EQSearchPOIAsyncTask task = null;
    try
    {
        // Starts the server search on the thread pool so it runs alongside the SKMaps search
        // below. Its result is collected with task.get later.
        task = new EQSearchPOIAsyncTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchTerm);
    }
    catch(Exception e)
    {
        Log.w(LOGTAG, e);
    }

    //search SK Maps after EQ server
    if (currentPosition == null)
    {
        Log.w(LOGTAG, "Cannot searchDataForOverlayPOI, currentPosition is not set yet");
    }
    else
    {
        // Searches around the current coordinate with radius 3000 in the SDK's units, at most 100
        // results, online only.
        nearbySearchObject.setLocation(currentCoordinate);
        nearbySearchObject.setRadius((short) 3000);
        nearbySearchObject.setSearchTerm(searchTerm);
        nearbySearchObject.setSearchResultsNumber(100);
        nearbySearchObject.setSearchMode(SKSearchManager.SKSearchMode.ONLINE);
        // The status only says whether the request was accepted. Results come later through
        // onReceivedSearchResults, possibly after the dialog opens; the adapter refresh shows them
        // then.
        final SKSearchStatus status = searchManager.nearbySearch(nearbySearchObject);
        Log.i(LOGTAG, "SKSearchStatus: " + status);
        if (status == SKSearchStatus.SK_SEARCH_NO_ERROR)
            skSearchSuccess = true;
    }

    //get EQ server result
    if(task != null)
    {
        try
        {
            // Waits at most 10 s. A timeout or failure throws, is logged, and leaves
            // eqSearchSuccess false.
            eqSearchSuccess = task.get(10, TimeUnit.SECONDS);
        }
        catch(Exception e)
        {
            Log.w(LOGTAG, e);
        }
    }

    // The toast appears only when both searches failed. With one success, for example a server
    // timeout but an accepted SKMaps request, the dialog still opens.
    if(!eqSearchSuccess && !skSearchSuccess)
    {
        displayToast("Network Error - Try Again");
    }
    else
    {
        //show dialog with search results from server and SK
        openSearchResultsDialog();
    }
}

    private void openSearchResultsDialog()
    {
        //WAIT AND SHOW DIALOG OF RESULTS
        searchResultsDialogReady = false;
        Activity a = getActivity();
        if(a != null)
        {
            //UI code belongs on UI thread
            a.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // A dismissed dialog is reused. Its list adapters and click listeners are set
                    // again below.
                    if (searchResultsDialog == null)
                    {
                        searchResultsDialog = new Dialog(getActivity());
                        searchResultsDialog.setContentView(R.layout.eq_searchdata);
                    }
                    else
                    {
                        searchResultsDialog.dismiss();
                    }

                    synchronized(searchResultDialogSync)
                    {
                        searchResultsDialogReady = true;
                        searchResultDialogSync.notifyAll();
                    }
                }
            });
        }
        // Waits until the runnable posted above has run (it may run before this wait begins)
        // before reading views from searchResultsDialog.
        synchronized(searchResultDialogSync)
        {
            try
            {
                while (!searchResultsDialogReady)
                    searchResultDialogSync.wait();
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        // Both list views come from the eq_searchdata layout: one for server POIs and one for
        // SKMaps places.
        ListView mListViewSearch = (ListView) searchResultsDialog.findViewById(R.id.listViewSearch);
        final ListView mEqListViewSearch = (ListView) searchResultsDialog.findViewById(R.id.eqListViewSearch);
        mListViewSearch.setAdapter(adapter);
        mEqListViewSearch.setAdapter(eqAdapter);


        mEqListViewSearch.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                //don't do anything if NO result found
                if (!mPoiNameList.contains("No Results Found"))
                {
                    try
                    {
                        //Data From  POiSearch
                        String poiId = mPoiIdList.get(position);
                        String poiName = mPoiNameList.get(position);
                        String poiDescription = mPoiDescriptionList.get(position);
                        // EQSearchPOIAsyncTask stored each result's coordinates at the same index
                        // as its row, so position selects both.
                        JSONArray coordinateList = (JSONArray) PoiSearchData.get(position);

                        String selectedCategory = mPoiCategoryList.get(position);
                        positionofOverlays = mPoiName.indexOf(selectedCategory);

                        double centerLocation[] = null;

                        // A point stores [lon, lat]. A polygon stores a ring of such pairs, so a
                        // first element that is itself an array marks a polygon.
                        if (coordinateList.get(0) instanceof JSONArray)
                        {
                            ArrayList<Point> pointsData = new ArrayList<Point>();
                            for (int k = 0; k < coordinateList.length(); k++) {
                                JSONArray coordinate = coordinateList.getJSONArray(k);
                                double lon = coordinate.getDouble(0);
                                double lat = coordinate.getDouble(1);

                                pointsData.add(new Point(lat, lon));
                            }
                            centerLocation = centroid(pointsData);
                            // drawPOISearch is read and cleared by drawPolygonPOI, which selects
                            // the annotation it draws while the flag is set.
                            drawPOISearch = true;
                            drawPolygon(pointsData, centerLocation);
                        }

                        SKCoordinate initLocation = null;

                        // centroid returns an array, so this branch is taken for points.
                        if (centerLocation == null)
                        {
                            if (coordinateList.get(0) instanceof JSONArray) {
                                double lon = coordinateList.getJSONArray(0).getDouble(0);
                                double lat = coordinateList.getJSONArray(0).getDouble(1);

                                initLocation = new SKCoordinate(lon, lat);
                            } else {
                                initLocation = new SKCoordinate(coordinateList.getDouble(0), coordinateList.getDouble(1));

                            }
                        } else {
                            initLocation = new SKCoordinate(centerLocation[0], centerLocation[1]);
                        }

                        //Plot the dummy point to select it
                        SKAnnotation annotation = new SKAnnotation(10);
                        annotation.setLocation(initLocation);
                        annotation.setMininumZoomLevel(5);

                        // Icons are scaled to 9% of the map width, for example 97 px on a 1080 px
                        // wide map. The same ratio is used for layer icons.
                        Bitmap bp = Base64ToBitMap(mPoiImagedata.get(position));

                        //resize poiBitmap logo based on screen size
                        int poiBitmapSize = (int)(mapView.getWidth() * 0.09);
                        bp = Bitmap.createScaledBitmap(bp, poiBitmapSize, poiBitmapSize, false);

                        SKAnnotationView annotationView = new SKAnnotationView();
                        RelativeLayout customView = (RelativeLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.eq_custom_map_overlays, null, false);

                        annotationView.setView(customView);
                        ImageView imgdata = (ImageView) customView.findViewById(R.id.ImageViewOverlays);
                        imgdata.setImageBitmap(bp);
                        annotation.setAnnotationView(annotationView);

                        // Filling these maps lets onAnnotationSelected find the name and
                        // description from the annotation id.
                        hashAnnotationIdPoiId.put(poiId.hashCode(), poiId);

                        hashPoiIdName.put(poiId, poiName);
                        hashPoiIdDescription.put(poiId, poiDescription);

                        // The annotation id is the hash of the POI id, so later lookups by POI id
                        // find it. Different ids with equal hashes, such as "Aa" and "BB" (both
                        // 2112), would share one annotation id.
                        annotation.setUniqueID(poiId.hashCode());
                        count++;


                        mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
                        // Stops the estimator from recentring on the user, so the view stays on
                        // the result.
                        followerMode = FOLLOWERMODE_NONE;
                        mapView.centerMapOnPosition(initLocation);

                        // Shows the info bar, which also requests a route to the result.
                        onAnnotationSelected(annotation);

                        setSearchFieldVisibility(false);                   //Close search keyboard
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Runs also when the JSON could not be read, so the dialog closes either
                        // way.
                        searchResultsDialog.dismiss();
                    }
                }
            }
        });

        mListViewSearch.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // This list's placeholder reads "No Result Found", while the server list uses "No
                // Results Found"; each handler checks its own text.
                if (!addResults.contains("No Result Found"))
                {
                    analyticsRecordEventAction("MAP-Category", "Map-Search POI selected.");
                    // onReceivedSearchResults adds to addResults and mListSkSearchResultData
                    // together and skips the same empty names, so row positions match.
                    SKSearchResult sk = mListSkSearchResultData.get(position);
                    String skid = EQMapFragment.this.getSKSearchResultId(sk);

                    int annotationId = skid.hashCode();
                    hashAnnotationIdPoiId.put(annotationId, skid);
                    hashPoiIdName.put(skid, sk.getName());

                    SKAnnotation annotation = new SKAnnotation(annotationId);
                    // No custom view is set, so the SDK draws its own marker of this type.
                    annotation.setAnnotationType(39);
                    annotation.setLocation(sk.getLocation());
                    annotation.setMininumZoomLevel(5);

                    mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
                    followerMode = FOLLOWERMODE_NONE;
                    mapView.centerMapOnPosition(sk.getLocation());

                    onAnnotationSelected(annotation);
                    setSearchFieldVisibility(false);
                    searchResultsDialog.dismiss();
                }   //end if NO result found
            }
        });

        //IF we have not returned yet, show the dialog with results
        if (a != null)
        {
            // The dialog is shown from the UI thread; this method itself runs on a worker.
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    searchResultsDialog.show();
                }
            });
        }
    }


    /**
     * Builds an id from the name followed by the location's string form, so two results with the
     * same name at the same place get one id.
     */
    private String getSKSearchResultId(SKSearchResult searchResult) {
        return searchResult.getName() + searchResult.getLocation().toString();
    }

    /**
     * Needs poiCoordinate and currentPosition; before the first fix it asks for nothing. A null
     * route option means DRIVE. The route arrives asynchronously in getAndDisplayJSONRoute.
     */
    public void showRoute(routeModes routeOption)
    {
        String vehicle;

        if (currentPosition == null)
            return;

        if (routeOption == null) {
            routeOption = routeModes.DRIVE;
        }

        // Maps the mode to the vehicle string the routing server expects; unknown modes fall back
        // to "car".
        switch (routeOption)
        {
            case DRIVE:
                vehicle = "car";
                break;

            case WALK:
                vehicle = "foot";
                break;

            case BESTPARKING:
                vehicle = "bestparking";
                break;

            default:
                vehicle = "car";
                break;
        }

        routeMode = routeOption;

        JSONObject object = new JSONObject();
        try
        {
            // Source and destination are sent as "latitude,longitude", for example "10.5,20.25",
            // the reverse of the GeoJSON order used elsewhere.
            object.put("destination", String.valueOf(poiCoordinate.getLatitude()) + "," + String.valueOf(poiCoordinate.getLongitude()));
            object.put("source",  String.valueOf(currentPosition.getCoordinate().getLatitude() + "," + String.valueOf(currentPosition.getCoordinate().getLongitude())));
            object.put("type", "json");
            object.put("vehiclemode", vehicle );
            // Asks for plain coordinate arrays, which displayRoute and launchNavigation read
            // directly.
            object.put("points_encoded", "false");

            // No "heading" key is put, so the request without a heading is used.
            getAndDisplayJSONRoute(object);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the selected place and starts the route request. It needs poiCoordinate set and
     * mapView created.
     */
    public void showInfoBar(String name, String description)
    {
        //Draw Annotation on Map
        SKAnnotation annotation = new SKAnnotation(NAVIGATION_PIN_ID);
        // The pin uses NAVIGATION_PIN_ID so onSingleTap can remove it by id.
        annotation.setAnnotationType(39);
        annotation.setLocation(poiCoordinate);
        annotation.setMininumZoomLevel(5);
        mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);

        //set info bar display format based on input vals and continue to make routes
        if (name == null) {
            name = "Point of Interest";
        }
        else if (name.equals("")) {
            name = "Point of Interest";
        }

        String coordinatesStr = String.format(Locale.US, "%.4f, %.4f", poiCoordinate.getLatitude(), poiCoordinate.getLongitude());
        if (description == null || !description.equals("")) {
        }

        // After the bar opens, a route for the selected mode is requested at once, so each pin
        // drop or selection fetches a route.
        infoPoiName.setText(name);
        //Open Bottom Information Bar view
        infoBar.setVisibility(View.VISIBLE);

        //prepare route to POI
        showRoute(getCurrentRouteOption());
    }

    /**
     * Reads the mode from the option colours. Drive white with direct route white gives DRIVE,
     * drive white with direct route blue gives BESTPARKING, and drive blue gives WALK whatever the
     * others show. The result is never null.
     */
    public routeModes getCurrentRouteOption()
    {
        routeModes results = null;
        // Must match the white used by navigationTypeButtonClicks for selected options.
        final int selectedTextColor = Color.parseColor("#ffffff");

        //which option is selected?
        if (driveTextView.getCurrentTextColor() == selectedTextColor) {
            if (directRouteTextView.getCurrentTextColor() == selectedTextColor) {
                results = routeModes.DRIVE;
            }
            else{
                results = routeModes.BESTPARKING;
            }
        }
        else{
            results = routeModes.WALK;
        }

        return results;
    }

    /**
     * Puts the name and description into the callout and wires its navigation button to
     * startNavigation. It needs mapPopup and calloutView set.
     */
    public void showMapCallout(String name, String description)
    {
        //Adding the POI the custom ImageView with Annotation
        mapPopup.setCustomView(calloutView);

        // get the views
        ImageButton imgNavigation = (ImageButton) mapPopup.findViewById(R.id.imgNavigation);

        TextView title = (TextView) mapPopup.findViewById(R.id.txtName);
        title.setText(name);

        TextView txtDesc = (TextView) mapPopup.findViewById(R.id.txtDescription);
        txtDesc.setText(description);

        //Navigation on click
        imgNavigation.setOnClickListener(startNavigation);

        // The bubble offset is 9% of the map width, the same ratio used to size POI icons.
        int mapPopupOffset = (int)(mapView.getWidth() * 0.09);
        mapPopup.setVerticalOffset(mapPopupOffset);

        mapPopup.showAtLocation(poiCoordinate, true);
        //Center Map on the point so we can get a good view of it
        mapView.centerMapOnPositionSmooth(poiCoordinate, 300);
    }

//-----------------------------------------------------------------------------------------------------------------
//
// POI Search CODE
//
//------------------------------------------------------------------------------------------------------------------
    ArrayList<Boolean> mAlwaysOn;

    ArrayList<String> mLayerAlpha;

    /**
     * Returns null when the string is not valid Base64 (the decode throws and is caught) or when
     * the bytes are not a decodable image.
     */
    public Bitmap Base64ToBitMap(String encodedString) {
        Bitmap bitmap = null;
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);

            bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);


        } catch (Exception e) {
            e.getMessage();
        }
        return bitmap;
    }

    //receives the results of the SK Maps nearby search
    @Override
    public void onReceivedSearchResults(List<SKSearchResult> list)
    {
        // Results with empty names are left out of both the rows shown and the results they
        // select, so the two stay in step. The placeholder row is "No Result Found".
        mListSkSearchResultData = new ArrayList<>();

        // Cleared in place because the adapter holds this same list.
        addResults.clear();

        // A null or empty list gives the placeholder row. A non-empty list whose names are all
        // empty leaves both lists empty, with no placeholder.
        if (list != null)
        {
            if (list.size() > 0)
            {
                for(SKSearchResult results : list)
                {
                    String mResultName = results.getName();
                    if (!results.getName().equals("")) {
                        addResults.add(mResultName);
                        mListSkSearchResultData.add(results);
                    }
                }
            }
            else
                addResults.add("No Result Found");
        }
        else
            addResults.add("No Result Found");

        // Tells the adapter that addResults changed.
        adapter.notifyDataSetChanged();
    }

    //////// reads which overlay layers are checked in the preferences
    private void setMapOverlays() {
        // Builds one "true"/"false" entry per layer, in layer order. "true" appears only when the
        // stored preference for that layer name is true, and layers not in the preferences count
        // as "false".
        mIsChecked = new ArrayList<>();
        try {
            sharedpreferences = getSharedpreferences();

            if ((sharedpreferences != null) & (overlayResponse != null)) {
                for (int i = 0; i < overlayResponse.getLayers().size(); i++) {
                    if (sharedpreferences.contains(overlayResponse.getLayers().get(i).getName())) {
                        String mName = overlayResponse.getLayers().get(i).getName();
                        boolean isLayerSelected = sharedpreferences.getBoolean(mName, false);
                        if (isLayerSelected == true) {
                            mIsChecked.add("true");
                        } else {
                            mIsChecked.add("false");
                        }
                    } else {
                        mIsChecked.add("false");
                    }
                }
            }
            else
                Log.w(LOGTAG, "setMapOverlays sharedPreferences was null");

            // mapLayerData runs even when the preferences or layer data were missing, so the layer
            // lists are rebuilt either way.
            mapLayerData();
        }
        catch(Exception e)
        {
            Log.e("EQmapFragment", "SetMapOverlays", e);
        }
    }

    /**
     * Rebuilds six lists indexed by layer position from overlayResponse.
     * mPoiName.indexOf(category) elsewhere yields the index into mPoiImage, mPoiBitmap,
     * mLayerColor, mLayerAlpha and mAlwaysOn.
     */
    private void mapLayerData()
    {
        mPoiName = new ArrayList<>();
        mPoiImage = new ArrayList<>();
        mPoiBitmap = new ArrayList<>();
        mLayerColor = new ArrayList<>();
        mLayerAlpha = new ArrayList<>();
        mAlwaysOn = new ArrayList<>();

        if (overlayResponse != null)
        {
            for (int i = 0; i < overlayResponse.getLayers().size(); i++)
            {
                String layerName = overlayResponse.getLayers().get(i).getName();
                mPoiName.add(layerName);
                mAlwaysOn.add(overlayResponse.getLayers().get(i).isAlwaysOn());

                String iconString = overlayResponse.getLayers().get(i).getIcon();

                mPoiImage.add(iconString);

                // Each layer icon is kept both as its Base64 string and as a decoded bitmap.
                // Invalid Base64 throws out of this method.
                byte[] decodedString = Base64.decode(iconString, Base64.DEFAULT);
                Bitmap b = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                mPoiBitmap.add(b);
                //overlay color
                mLayerColor.add(overlayResponse.getLayers().get(i).getColor());
                mLayerAlpha.add(overlayResponse.getLayers().get(i).getAlpha());

            }
        }
        else
            Log.w(LOGTAG, "overlayResponse was null in mapLayerData function");
    }

    /**
     * Shows a spinner, then builds and opens the layers dialog on the UI thread.
     * dialogEventsReceiver removes the spinner when the dialog reports its focus change.
     */
    private void displayMapLayersDialog() {
        analyticsRecordEventAction("MAP-Category", "displayMapLayersDialog()");
        progressDialogMapLayers = ProgressDialog.show(getActivity(), "", "Please Wait....", true, false, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                progressDialogMapLayers.dismiss();
            }
        });

        // The thread only hands the work back to the UI thread through runOnUiThread.
        Thread threadMapLayers = new Thread(new Runnable() {
            @Override
            public void run() {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listviewData = (ListView) mapLayersDialog.findViewById(R.id.listviewData);
                                // The adapter reads checked states from sharedpreferences and
                                // reports changes to this fragment's setCheckedValue.
                                adaptor = new EQCustomListOverlay(getActivity(), mPoiName, mPoiBitmap, sharedpreferences, EQMapFragment.this, mAlwaysOn);

                                final Button btnOk = (Button) mapLayersDialog.findViewById(R.id.mbtnOk);
                                btnOk.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        analyticsRecordEventAction("MAP-Category", "Layers Popup OK Btn");
                                        String layersList = adaptor.getLayersList();
                                        JSONArray layerData = null;
                                        try {
                                            // Waits up to 15 s for the POIs of the checked layers
                                            // before going on.
                                            layerData = fetchSelectedLayerPOI(layersList);
                                        } catch (Exception e) {
                                            //need to re-enable button or user will be stuck on popup
                                            btnOk.setEnabled(true);
                                            displayToast("Network Error");
                                        }

                                        // A null array means the fetch failed or timed out. The
                                        // dialog stays open with its button enabled and nothing
                                        // committed.
                                        if (layerData != null) {
                                            mapLayersDialog.dismiss();

                                            isOverlayPlot = true;

                                            //hide map popup bubble
                                            if (mapPopup != null) {
                                                mapPopup.hide();
                                            }

                                            // Choices are committed only after the POIs are
                                            // fetched. The map is then cleared of annotations and
                                            // overlays, including pins and routes, before the new
                                            // POIs are drawn.
                                            editorSelectedMapLayers.commit();
                                            mapView.deleteAllAnnotationsAndCustomPOIs();
                                            mapView.clearAllOverlays();

                                            displaySelectedLayerPOI(layerData, true);
                                        }
                                        else {
                                            //need to re-enable button or user will be stuck on popup
                                            btnOk.setEnabled(true);
                                            displayToast("Network Error");
                                        }
                                    }
                                });

                                Button btnCancel = (Button) mapLayersDialog.findViewById(R.id.mbtnCancel);
                                btnCancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        analyticsRecordEventAction("MAP-Category", "Layers Popup Cancel Btn");
                                        if (editorSelectedMapLayers != null) {
                                            // Cancel commits nothing. onClick gets a fresh editor
                                            // the next time the dialog opens.
                                            editorSelectedMapLayers.clear();
                                        }

                                        if (mapLayersDialog != null)
                                            mapLayersDialog.dismiss();
                                    }
                                });

                        Log.d(LOGTAG, "mapLayersDialog.show()");
                        // The dialog is shown first and its list adapter attached right after.
                        mapLayersDialog.show();
                        listviewData.setAdapter(adaptor);

                    }
                });
            }
        });

        threadMapLayers.start();
    }
    /**
     * Fetches the POIs of a comma-separated layer list on the thread pool. The caller blocks up to
     * 15 s. An empty list returns an empty array without a request, and a failure or timeout
     * returns null.
     */
    private JSONArray fetchSelectedLayerPOI(final String layerList)
    {
        AsyncTask<Void, Void, JSONArray> at = new AsyncTask<Void, Void, JSONArray>() {

            @Override
            protected JSONArray doInBackground(Void... params) {

                JSONArray array = null;

                if (!layerList.equals("")) {
                    EQApiMethods restService = EQRestClient.getClient(EQSettings.getInstance().getApiBaseUrl());
                    Call<String> call = restService.getPOISearch(layerList);

                    try {
                        Response<String> response = call.execute();
                        array =  new JSONArray(response.body());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    array = new JSONArray();
                }

                return array;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        JSONArray array = null;
        try {
            // A timeout throws TimeoutException, which is printed and leaves array null.
            array = at.get(15000, TimeUnit.MILLISECONDS);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return array;
    }


    /**
     * Draws each POI object: polygons ring by ring with icons, points as icon annotations. It
     * records names and descriptions by POI id, then opens or closes the parking socket depending
     * on whether any POI is in the "parking" category.
     */
    private void displaySelectedLayerPOI(JSONArray poiJson, boolean centerMap)
    {
        Log.d(LOGTAG, "displaySelectedLayerPOI() start... poiJson: " + poiJson);
        String poiId;
        String geoType;
        String poiName;
        String poiDescription;
        String poiCategory;
        String colorString;
        String colorAlpha;
        JSONArray annotationLocation;
        boolean isParkingLayerDisplayed = false;

        try
        {
            for (int i = 0; i < poiJson.length(); i++)
            {
                JSONObject obj = (JSONObject) poiJson.get(i);
                poiId = obj.getString("id");

                geoType = obj.getJSONObject("value").getJSONObject("geometry").getString("type");

                poiName = obj.getJSONObject("value").getJSONObject("properties").getString("name");
                // Description, colour and alpha are optional and default to empty strings; name,
                // category, id and geometry are required.
                poiDescription = obj.getJSONObject("value").getJSONObject("properties").optString("description", "");
                poiCategory = obj.getJSONObject("value").getJSONObject("properties").getString("category");
                colorString = obj.getJSONObject("value").getJSONObject("properties").optString("color", "");
                colorAlpha = obj.getJSONObject("value").getJSONObject("properties").optString("alpha", "");

                annotationLocation = obj.getJSONObject("value").getJSONObject("properties").optJSONArray("annotationlocation");

                // Missing colour or alpha falls back to the values of the layer whose name equals
                // the POI category.
                if (colorString.equalsIgnoreCase(""))
                {
                    colorString = mLayerColor.get(mPoiName.indexOf(poiCategory));
                }
                if (colorAlpha.equalsIgnoreCase(""))
                {
                    colorAlpha = mLayerAlpha.get(mPoiName.indexOf(poiCategory));
                }

                if (!colorString.equalsIgnoreCase("") & !colorAlpha.equalsIgnoreCase(""))
                {   //We need to set alpha in range from 0 to 255
                    // Alpha arrives as a fraction and becomes two hex digits placed in front of
                    // the RGB colour. For example "0.5" gives 127.5, truncated to 127 or "7f", so
                    // "#FF0000" becomes "#7fFF0000", the ARGB form Color.parseColor reads.
                    double alpha = Double.parseDouble(colorAlpha) * 255;
                    colorAlpha = String.format(Locale.US, "%02x", (int) alpha);
                    colorString = "#" + colorAlpha + colorString.substring(1, colorString.length());
                }

                // Lets onAnnotationSelected show the name and description after a tap.
                hashPoiIdName.put(poiId, poiName);
                hashPoiIdDescription.put(poiId, poiDescription);

                // Every ring of the polygon becomes its own filled polygon with its own icon
                // request. All rings of one POI share the POI id hash as annotation id.
                if(geoType.equalsIgnoreCase("Polygon"))
                {
                    JSONArray coordinatesList = obj.getJSONObject("value").getJSONObject("geometry").getJSONArray("coordinates");

                    //draw each polygon ring and plot the annotation at its icon position
                    for (int j = 0; j < coordinatesList.length(); j++)
                    {
                        JSONArray coordinates = coordinatesList.getJSONArray(j);
                        ArrayList<Point> points = new ArrayList<>();
                        for (int k = 0; k < coordinates.length(); k++)
                        {
                            JSONArray coordinate = coordinates.getJSONArray(k);
                            double lon = coordinate.getDouble(0);
                            double lat = coordinate.getDouble(1);
                            points.add(new Point(lat, lon));
                        }

                        // Tells drawPolygonPOI which layer bitmap to use.
                        positionofOverlays = mPoiName.indexOf(poiCategory);

                        double iconPosition[] = new double[2];

                        // annotationlocation holds [lon, lat]. optDouble gives NaN for a missing
                        // entry. Setting centroidFlag lets drawPolygonPOI place the icon there.
                        if (annotationLocation != null) {
                            try {
                                iconPosition[0] = annotationLocation.optDouble(0);
                                iconPosition[1] = annotationLocation.optDouble(1);
                                centroidFlag = true;
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                        } else {
                            // centroid also sets centroidFlag.
                            iconPosition = centroid(points);
                        }
                        drawPolygonPOI(points, iconPosition, poiId, colorString);

                    }
                }

                // positionofOverlays must be set before drawAnnotationMapLayers, which reads the
                // icon through it.
                if(geoType.equalsIgnoreCase("Point")) {
                    ArrayList<Point> points = new ArrayList<>();
                    positionofOverlays = mPoiName.indexOf(poiCategory);
                    JSONArray mpointList = obj.getJSONObject("value").getJSONObject("geometry").getJSONArray("coordinates");
                    double lon = mpointList.getDouble(0);
                    double lat = mpointList.getDouble(1);
                    points.add(new Point(lat, lon));
                    drawAnnotationMapLayers(points, poiId, poiName);
                }

                if (poiCategory.equalsIgnoreCase("parking")) {
                    //set flag to open Parking Update WS
                    isParkingLayerDisplayed = true;
                }
            }   //end for loop - poi objects

            // Decided after the loop: a layer set with no parking POI closes the socket.
            if(isParkingLayerDisplayed) {
                connectWebSocket();
            } else {
                closeWebSocket();
            }
        } //end try
        catch (JSONException e)
        {
            // A JSON error stops the loop; POIs drawn before it stay on the map.
            Log.e(LOGTAG, "fetchPOIsForSelectedLayers", e);
        }  //end catch
    }

    /**
     * Adds one icon annotation per point, using the layer icon at positionofOverlays, which the
     * caller sets. The id is the hash of poiId, and that id is mapped back to the POI id for taps
     * and socket updates.
     */
    private void drawAnnotationMapLayers( ArrayList<Point> points, String poiId, String poiName) {
       try {
           //Code for Plotting the Annotation.
           for (Point point : points) {
               SKAnnotation annotation = new SKAnnotation(10);
               annotation.setLocation(new SKCoordinate(point.getLongitude(), point.getLatitude()));
               annotation.setMininumZoomLevel(5);
               String imagedata = mPoiImage.get(positionofOverlays);
               Bitmap bp = Base64ToBitMap(imagedata);

               //resize poiBitmap logo based on screen size
               int poiBitmapSize = (int)(mapView.getWidth() * 0.09);
               bp = Bitmap.createScaledBitmap(bp, poiBitmapSize, poiBitmapSize, false);

               annotation.setAnnotationType(39);
               SKAnnotationView annotationView = new SKAnnotationView();
               // Views are tagged for reuse by POI name.
               annotationView.setReuseIdentifierWithId(poiName);

               RelativeLayout customView = (RelativeLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.eq_custom_map_overlays, null, false);
               annotationView.setView(customView);
               ImageView imgdata = (ImageView) customView.findViewById(R.id.ImageViewOverlays);

               imgdata.setImageBitmap(bp);
               annotation.setAnnotationView(annotationView);

               annotation.setUniqueID(poiId.hashCode());
               hashAnnotationIdPoiId.put(poiId.hashCode(), poiId);
               mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
           }
       }catch(Exception e)
       {
           Log.e(LOGTAG, "Error" + e);
       }
    }


    //draws the polygon of a selected search result in red
    private void drawPolygon(ArrayList<Point> points, double[] data) {

        // Draws a search-result polygon with an opaque red outline and a 20% red fill. The nodes,
        // identifier and colours are set once per point, and the values after the last point are
        // what addPolygon receives.
        ArrayList<SKCoordinate> nodes = new ArrayList<>();

        SKPolygon polygon = new SKPolygon();
        try {
            //loop all the points and add them as polygon nodes
            for (Point point : points) {
                Double lat = point.getLatitude();
                Double lon = point.getLongitude();
                nodes.add(new SKCoordinate(lon, lat));

                polygon.setNodes(nodes);
                // The identifier ends as countPolygon's value before the last increment. For
                // example, countPolygon 0 and 4 points give identifier 3 and leave countPolygon at
                // 4.
                polygon.setIdentifier(countPolygon);
                countPolygon++;

                polygon.setOutlineColor(new float[]{1, 0, 0, 1f});
                polygon.setColor(new float[]{1, 0, 0, 0.2f});
            }
            mapView.addPolygon(polygon);
        }catch(Exception e)
        {
            Log.e("DrawPolygon", "Error" + e);
        }
    }

    /*
    PURPOSE: *Find a random id for the overlay *BUSINESS RULES: *NULL
    */
    private int nextIdForOverlay()
    {
        int id = r.nextInt();
        while(hashPoiIdOverlayId.containsKey(id))
            id = r.nextInt();

        return id;
    }

    /**
     * Draws one polygon in polygonColor, an "#AARRGGBB" string, or red when it is empty. It adds
     * one icon annotation when iconPosition is set and centroidFlag is true. The icon is the layer
     * bitmap at positionofOverlays, with an empty capacity label that parking updates fill.
     */
    private void drawPolygonPOI( ArrayList<Point> points, double[] iconPosition, String poiId, String polygonColor) {
        SKPolygon polygon = new SKPolygon();
        ArrayList<SKCoordinate> nodes = new ArrayList<>();

        try {
            //loop all the points and add them as polygon nodes
            for (Point point : points)
            {
                Double lat = point.getLatitude();
                Double lon = point.getLongitude();
                nodes.add(new SKCoordinate(lon, lat));

                polygon.setNodes(nodes);

                //This will always result in having a unique id for each overlay.
                int id = nextIdForOverlay();
                // The identifier is replaced once per node, and the map keeps the last one for
                // poiId.
                polygon.setIdentifier(id);
                hashPoiIdOverlayId.put(poiId, id);

                countPolygon++;

                if (!polygonColor.equalsIgnoreCase("")) {
                    int color = Color.parseColor(polygonColor);

                    int red = Color.red(color);
                    int blue = Color.blue(color);
                    int green = Color.green(color);
                    int alpha = Color.alpha(color);

                    // Channels become 0 to 1 floats; for example red 255 gives 1.0.
                    float redFloat = red/255f;
                    float greenFloat = green/255f;
                    float blueFloat = blue/255f;
                    float alphaFloat = alpha/255f;

                    //ensure that we can see the border - even if fill is off
                    float borderAlpha = 0;
                    // Fill alpha 0x4C (76) gives 0.298 and a border of 0.498. 0.8 and above gives
                    // an opaque border, and a fill alpha of 0 still leaves a 0.2 border.
                    if(alphaFloat >= 0.8)
                        borderAlpha = 1;
                    else
                        borderAlpha = alphaFloat + 0.2f;

                    polygon.setOutlineColor(new float[]{redFloat, greenFloat, blueFloat, borderAlpha});
                    polygon.setColor(new float[]{redFloat, greenFloat, blueFloat, alphaFloat});
                } else {
                    polygon.setOutlineColor(new float[]{1, 0, 0, 1f});
                    polygon.setColor(new float[]{1, 0, 0, 0.2f});
                }

                if (iconPosition != null) {
                    // centroid() or an annotationlocation sets centroidFlag and it is cleared after
                    // the first icon. Each one therefore yields one icon, even though this runs once
                    // per node.
                    if(centroidFlag) {

                        double startingLon = iconPosition[0];
                        double startingLat = iconPosition[1];

                        Bitmap bp = mPoiBitmap.get(positionofOverlays);

                        //resize poiBitmap logo based on screen size
                        int poiBitmapSize = (int)(mapView.getWidth() * 0.09);
                        bp = Bitmap.createScaledBitmap(bp, poiBitmapSize, poiBitmapSize, false);

                        //Code for Plotting the Annotation.
                        SKAnnotation annotation = new SKAnnotation(10);
                        // iconPosition holds [lon, lat], matching the constructor order.
                        SKCoordinate centroid = new SKCoordinate(startingLon, startingLat);

                        annotation.setLocation(centroid);
                        annotation.setMininumZoomLevel(5);
                        annotation.setAnnotationType(39);
                        SKAnnotationView annotationView = new SKAnnotationView();
                        annotationView.setReuseIdentifierWithId(poiId);

                        // The inflater is fetched once and kept for later icons.
                        if(layoutInflater == null)
                            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        RelativeLayout customView = (RelativeLayout) layoutInflater.inflate(R.layout.eq_custom_map_overlays, null, false);
                        // The capacity label is a child of the icon view. updateParkingCapacity
                        // finds it by R.id.capacity when a parking message arrives.
                        RelativeLayout capacityView = (RelativeLayout) layoutInflater.inflate(R.layout.eq_capacity_annotation, null, false);
                        TextView tvCapacity = (TextView) capacityView.findViewById(R.id.capacity);
                        tvCapacity.setText("");
                        hashPoiIdCapacityTextView.put(poiId, tvCapacity);
                        customView.addView(capacityView);

                        ImageView imgdata = (ImageView) customView.findViewById(R.id.ImageViewOverlays);
                        imgdata.setImageBitmap(bp);
                        annotation.setAnnotationView(annotationView);

                        // The id is the POI id hash, which ties the icon to the socket messages
                        // keyed by that POI id.
                        annotation.setUniqueID(poiId.hashCode());
                        hashAnnotationIdPoiId.put(poiId.hashCode(), poiId);
                        annotationView.setView(customView);

                        mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);

                        centroidFlag = false;

                        //select the annotation when drawn for a search result
                        if (drawPOISearch) {
                            // Shows the info bar for this POI and requests a route.
                            onAnnotationSelected(annotation);
                            drawPOISearch = false;
                        }
                    }

                }   //end if iconPosition
            }   //end for loop
            // Added after the loop, with every node and the last identifier and colours.
            mapView.addPolygon(polygon);
        }
        catch(Exception e)
        {
            Log.e("DrawPolygon", "Error" + e);
            e.printStackTrace();
        }
    }

    /**
     * Averages longitudes and latitudes and returns [lon, lat] in SKCoordinate argument order. For
     * example, points (0,0), (0,2), (2,2), (2,0) give [1, 1]. An empty list divides 0 by 0 and
     * gives NaN values; the result is never null. It also sets centroidFlag so drawPolygonPOI will
     * plot an icon.
     */
    public double[] centroid(ArrayList<Point> points) {
        double centroid[] = {0.0, 0.0};


        for (int i = 0; i < points.size(); i++) {
            centroid[0] += points.get(i).getLongitude();
            centroid[1] += points.get(i).getLatitude();
        }

        int totalPoints = points.size();
        centroid[0] = centroid[0] / totalPoints;
        centroid[1] = centroid[1] / totalPoints;
        centroidFlag = true;
        return centroid;
    }
    /**
     * Requests a route from the routing server and, on response, stores it in routeJSON and draws
     * it. The 6-argument call is used only when data holds a heading.
     */
    private void getAndDisplayJSONRoute(JSONObject data) throws JSONException
    {
        EQApiMethods restService = EQRestClient.getClient(EQSettings.getInstance().getRoutingBaseUrl());
        Call<String> call;

        if(data.has("heading"))
            call = restService.getRoutingUrlData(data.getString("source"), data.getString("destination"), data.getString("type"), data.getString("vehiclemode"), data.getString("heading"), data.getString("points_encoded"));
        else
            call = restService.getRoutingUrlData(data.getString("source"), data.getString("destination"), data.getString("type"), data.getString("vehiclemode"), data.getString("points_encoded"));

        call.enqueue(new Callback<String>()
        {
            @Override
            public void onResponse(Response<String> response)
            {
                try
                {
                    String mRouteNavigationJSONData = response.body();
                    // routeJSON is shared. launchNavigation, updateInstructions and displayRoute
                    // read it, so a new response replaces the route they all use.
                    routeJSON = new JSONObject(mRouteNavigationJSONData);
                    displayRoute();
                    // A route arriving while navigating is a reroute: navigation goes on with it.
                    if (mNavigationFlag)
                        launchNavigation(routeMode);
                }
                catch (Exception ex)
                {
                    Toast toast = Toast.makeText(getActivity().getBaseContext(), "Error. Contact EQ Support if the issue persists", Toast.LENGTH_LONG);
                    if(toast != null)
                        toast.show();

                    Log.e(LOGTAG, "OnResponse Error: " + ex.toString());
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t)
            {
                Log.e("getAndDisplayJSONRoute", "onFailure", t);
            }
        });
    }

    /**
     * Reads the first path only. routeCoordinates is emptied and refilled here, and
     * initializeNavigationVariables also empties it. findClosestCoordinate and the per-coordinate
     * tables index into it.
     */
    public void displayRoute()
    {
        try
        {
            // Path shape: paths[0].points.coordinates, an array of [lon, lat] pairs.
            JSONArray coordinateArray = routeJSON.getJSONArray("paths").getJSONObject(0).getJSONObject("points").getJSONArray("coordinates");
            int totalCoordinates = coordinateArray.length();
            ArrayList<SKCoordinate> coordinates = new ArrayList<>();
            // Replaced before the loop, so the list holds only this route's points.
            routeCoordinates = new ArrayList<>();

            for (int i = 0; i < totalCoordinates; i++)
            {
                JSONArray coordinate = coordinateArray.getJSONArray(i);
                SKCoordinate skCoordinate = new SKCoordinate(coordinate.getDouble(0), coordinate.getDouble(1));
                coordinates.add(skCoordinate);
                routeCoordinates.add(skCoordinate);
            }

            //Create the polyline
            SKPolyline polyline = new SKPolyline();
            polyline.setNodes(coordinates);
            // Light blue fill with a darker blue dotted outline, 3 px drawn and 3 px skipped, at
            // 0.8 alpha.
            polyline.setColor(new float[]{0.254901961f, 0.643137255f, 1f, 0.8f});
            polyline.setOutlineColor(new float[]{0.176470588f, 0.486274510f, 1f, 0.8f});
            polyline.setOutlineSize(4);
            // The route gets NAVIGATION_ROUTE as its identifier for removal by onSingleTap.
            polyline.setIdentifier(NAVIGATION_ROUTE);
            polyline.setOutlineDottedPixelsSolid(3);
            polyline.setOutlineDottedPixelsSkip(3);

            //Add the polyline to the map.
            mapView.addPolyline(polyline);
        }
        catch(JSONException ex)
        {
            Log.e(LOGTAG, "displayRoute JSONException: " + ex.toString());
        }
    }

    public void launchNavigation(routeModes routeOption)
    {
        // With no accepted fix yet the call does nothing; nothing is reported.
        if (currentLocation != null)
        {
            try
            {
                // Set first. It keeps taps from clearing the route, blocks pin drops, and makes
                // later route responses relaunch navigation.
                mNavigationFlag = true;

                //hide the map layers button
                btnOverlay.setVisibility(View.GONE);

                //Hide search keyboard in case it comes up during navigation
                setSearchFieldVisibility(false);

                //Turn on HI location updates
                initializeLocationUpdates(LOCATION_UPDATE_INTERVAL_NAVIGATION);

                if(mapPopup != null)
                    mapPopup.setVisibility(View.GONE);

                // The path distance is in metres and the time in milliseconds, the units
                // formatDistance and formatTime expect.
                double distance = routeJSON.getJSONArray("paths").getJSONObject(0).getDouble("distance");
                long time = routeJSON.getJSONArray("paths").getJSONObject(0).getInt("time");
                String mNavigationTimeData = formatTime(time);
                String mNavigationDistanceData = formatDistance(distance);

                txtTimeRemaining.setText(mNavigationTimeData);
                txtDistanceRemaining.setText(mNavigationDistanceData);

                //Instructions Header Calculations
                JSONArray coordinateArray = routeJSON.getJSONArray("paths").getJSONObject(0).getJSONObject("points").getJSONArray("coordinates");
                JSONArray instructions = routeJSON.getJSONArray("paths").getJSONObject(0).getJSONArray("instructions");
                int instruction_index = 0;
                int next_coord_index = 1;
                double instructionTotalDistance;
                long instructionTotalTime;
                double tempRemainingDistance;
                double tempRemainingTime;
                double remainingDistance = distance;
                double remainingTime = time;
                double fractionalDistance;
                double fractionalTime;
                int firstIntervalValue;
                int secondIntervalValue;
                int maxLoopIndex;
                int coordinate_index;

                // Spreads each instruction's distance and time evenly over its coordinate
                // interval, filling the per-coordinate remaining totals. Example with 1000 m
                // total: instruction 0 covers [0,2] with 600 m and instruction 1 covers [2,4] with
                // 400 m. Coordinates 0 to 4 get 1000, 700, 400, 200 and 0 m remaining.
                for (instruction_index = 0; instruction_index < instructions.length(); instruction_index ++)
                {
                    instructionTotalDistance = instructions.getJSONObject(instruction_index).getDouble("distance");
                    instructionTotalTime = instructions.getJSONObject(instruction_index).getInt("time");
                    firstIntervalValue = instructions.getJSONObject(instruction_index).getJSONArray("interval").getInt(0);
                    secondIntervalValue = instructions.getJSONObject(instruction_index).getJSONArray("interval").getInt(1);
                    // For interval [a, b], the loop visits b - a + 1 coordinates, from a to b
                    // inclusive.
                    maxLoopIndex = secondIntervalValue - firstIntervalValue;
                    coordinate_index = firstIntervalValue;

                    if (!instructions.getJSONObject(instruction_index).getString("text").equals("Finish!")) {
                        for (int i = 0; i <= maxLoopIndex; i++) {
                            fractionalDistance = (double) i / maxLoopIndex * instructionTotalDistance;
                            fractionalTime = (double) i / maxLoopIndex * instructionTotalTime;
                            tempRemainingDistance = remainingDistance - fractionalDistance;
                            tempRemainingTime = remainingTime - fractionalTime;

                            // A coordinate shared by two intervals is already in the lists, so its
                            // totals are overwritten and its instruction mapping stays with the
                            // earlier instruction. This needs the lists to start empty, which
                            // initializeNavigationVariables ensures.
                            if (coordinateIndexToInstructionIndex.size() != coordinate_index) {
                                coordinateIndexToTotalRemainingDistance.set(coordinate_index, tempRemainingDistance);
                                coordinateToIndexToTotalRemainingTime.set(coordinate_index, tempRemainingTime);
                            } else {
                                coordinateIndexToTotalRemainingDistance.add(coordinate_index, tempRemainingDistance);
                                coordinateToIndexToTotalRemainingTime.add(coordinate_index, tempRemainingTime);
                                // Points to the following instruction, whose maneuver lies at this
                                // interval's end. In the example, coordinates 0 to 2 map to 1 and
                                // coordinates 3 and 4 map to 2.
                                coordinateIndexToInstructionIndex.add(coordinate_index, instruction_index + 1);
                            }
                            coordinate_index++;

                            // After the last coordinate the running totals drop by the whole
                            // instruction: 1000 becomes 400 in the example.
                            if (i == maxLoopIndex) {
                                remainingDistance -= fractionalDistance;
                                remainingTime -= fractionalTime;
                            }
                        }   //end for loop
                    } else {
                        // At the start of the "Finish!" interval, the mapping is set to the finish
                        // instruction itself, so updateInstructions shows its text there.
                        coordinateIndexToInstructionIndex.set(coordinate_index, instruction_index);

                        //report the last route coordinate as the destination
                        double lat = coordinateArray.getJSONArray( coordinateArray.length() -1).getDouble(1);
                        double lon = coordinateArray.getJSONArray( coordinateArray.length() -1).getDouble(0);
                        updateDestinationIntent(lat, lon);
                    }
                }   //end for loop


                // The action bar is hidden during navigation; concludeNavigation shows it again.
                AppCompatActivity a = (AppCompatActivity)getActivity();
                if(a != null) {
                    ActionBar ab = a.getSupportActionBar();
                    if(ab != null)
                        if(ab.isShowing())
                            ab.hide();
                }


                // The estimator recentres on the user while this mode is set.
                followerMode = FOLLOWERMODE_ROUTE;

                //Show Top Information Bar and Bottom Information Bar
                if (navigationBottom.getVisibility() == View.GONE)
                    navigationBottom.setVisibility(View.VISIBLE);
                if (navigationTop.getVisibility() == View.GONE)
                    navigationTop.setVisibility(View.VISIBLE);
                if (infoBar.getVisibility() == View.VISIBLE)
                    infoBar.setVisibility(View.GONE);

                if (mapView.getMapSettings().getMapDisplayMode() != SKMapSettings.SKMapDisplayMode.MODE_3D)
                    mapView.getMapSettings().setMapDisplayMode(SKMapSettings.SKMapDisplayMode.MODE_3D);

                // Any mode other than WALK, null included, uses the vehicle camera.
                if (routeOption == routeModes.WALK)
                    mapView.getMapSettings().setCameraSettings(pedestrianCameraSettings);
                else
                    mapView.getMapSettings().setCameraSettings(navCameraSettings);

                // Shows instruction 1 at once, the first maneuver after the start, before the
                // monitor's first tick.
                updateInstructions(next_coord_index);

                // Zooms to 20 over one second, then the monitor's first tick runs 500 ms later.
                mapView.setZoomSmooth(20, 1000);
                runRouteMonitor(ROUTE_MONITOR_UPDATE_500);
            }
            catch (Exception ex)
            {
                // Any error ends navigation and restores the normal map UI before the toast.
                concludeNavigation();

                Toast toast = Toast.makeText(getActivity().getBaseContext(), "Error. Contact EQ Support if the issue persists", Toast.LENGTH_LONG);
                if(toast != null)
                    toast.show();
                Log.e(LOGTAG, "OnResponse Error: " + ex.toString());
                ex.printStackTrace();
            }
        }
    }

//-----------------------------------------------------------------------------------------------------------------
//
// MAP EVENT METHODS
//
//------------------------------------------------------------------------------------------------------------------

    @Override
    public void onRotateMap()
    {
        // Stops bearing updates after a manual rotation, until centerMap turns them back on.
        shouldUpdateBearing = false;
    }

    @Override
    public void onActionPan()
    {
        // Panning stops following, auto-zoom and bearing updates together; the location button
        // restores them.
        followerMode = FOLLOWERMODE_NONE;
        shouldUpdateZoom = false;
        shouldUpdateBearing = false;
    }

    @Override
    public void onActionZoom()
    {
        // A manual zoom stops the route monitor's automatic zoom changes.
        shouldUpdateZoom = false;
    }

    @Override
    public void onSingleTap(SKScreenPoint skScreenPoint)
    {
        //remove the navigation pin and route when not navigating
        if (!mNavigationFlag && mapView != null) {
            // Outside navigation, a tap removes the dropped pin and the drawn route. During
            // navigation both stay.
            mapView.deleteAnnotation(NAVIGATION_PIN_ID);
            mapView.clearOverlay(NAVIGATION_ROUTE);
        }

        setSearchFieldVisibility(false);
        if (imgPoiSearch.getVisibility() == View.GONE)
            setSearchImageVisibility(true);

        if (mapPopup != null)
            mapPopup.setVisibility(View.GONE);

        // Removes the annotation with id 1 once layer POIs have been plotted.
        if (isOverlayPlot && mapView != null)
            mapView.deleteAnnotation(1);

        if (infoBar.getVisibility() == View.VISIBLE)
            infoBar.setVisibility(View.GONE);
    }

    @Override
    public void onLongPress(SKScreenPoint skScreenPoint)
    {
        // Clears any current pin, route and bars first, so the new pin replaces the old one.
        onSingleTap(skScreenPoint);
        try {
            //drop a pin at the pressed location
            if (!mNavigationFlag) {
                // The pressed screen point becomes the destination. showInfoBar shows its
                // coordinates and requests a route to it.
                poiCoordinate = mapView.pointToCoordinate(skScreenPoint);
                String coordinatesStr = String.format(Locale.US, "%.4f, %.4f", poiCoordinate.getLatitude(), poiCoordinate.getLongitude());
                showInfoBar("Dropped Pin", coordinatesStr);
            }
        }
        catch(Exception e)
        {
            Log.e(LOGTAG, "OnLongPress", e);
        }
    }

    @Override
    public void onMapRegionChanged(SKCoordinateRegion skCoordinateRegion) {
    }

    @Override
    public void onMapRegionChangeStarted(SKCoordinateRegion skCoordinateRegion) {
    }

    @Override
    public void onMapRegionChangeEnded(SKCoordinateRegion skCoordinateRegion) {
    }

    @Override
    public void onDoubleTap(SKScreenPoint point) {
        // Double tap zooms in at the tapped point.
        mapView.zoomInAt(point);
    }

    @Override
    public void onCustomPOISelected(SKMapCustomPOI skMapCustomPOI) {
    }

    @Override
    public void onCompassSelected() {
    }

    @Override
    public void onCurrentPositionSelected() {
    }

    @Override
    public void onObjectSelected(int id) {
    }

    @Override
    public void onInternationalisationCalled(int result) {
    }

    @Override
    public void onBoundingBoxImageRendered(int id) {
    }

    @Override
    public void onGLInitializationError(String message) {
    }

    @Override
    public void onScreenshotReady(Bitmap bitmap) {
    }

    @Override
    public void onInternetConnectionNeeded() {
    }

    @Override
    public void onMapActionDown(SKScreenPoint skScreenPoint) {
    }

    @Override
    public void onMapActionUp(SKScreenPoint skScreenPoint) {
    }

    @Override
    public void onPOIClusterSelected(SKPOICluster skpoiCluster) {
    }

    @Override
    public void onMapPOISelected(SKMapPOI skMapPOI) {
    }

    @Override
    public void onMapTexturesPrepared(boolean prepared) {
        Log.i("MAP", "onMapTexturesPrepared " + prepared);
    }

    private void updateETAData() {
    }

    @Override
    public void onSurfaceCreated(SKMapViewHolder skMapViewHolder)
    {
        // The first point where mapView exists. countDown opens mapViewLatch for the tasks
        // awaiting it. A later surface creation finds the count already at zero and changes
        // nothing.
        mapView = mapHolder.getMapSurfaceView();
        mapViewLatch.countDown();

        Log.d(LOGTAG, "compass: " + mapView.getMapSettings().getCompassPosition().toString());
        // The compass offset is minus 9% of the map width, for example -97 px on a 1080 px wide
        // map.
        int compassOffset = 0 - (int)(mapView.getWidth() * 0.09);
        SKMapSettings settings = mapView.getMapSettings();
        settings.setCompassPosition(new SKScreenPoint(compassOffset, compassOffset));  //0,0 top-left
        settings.setCompassShown(true);

        // The map stops as soon as a pan gesture ends.
        settings.setInertiaPanningEnabled(false);

        settings.setMapPoiIconsShown(true);

        mapView.showAccuracyCircle(true);
        mapView.showHeadingIndicator(false);

        // Starts the layer list request, which in turn loads and draws the checked layers' POIs.
        ApicallForMapLayers("maplayers");

        // Closes the spinner opened in onCreateView.
        progressDialog.dismiss();

        mapView.setZoomSmooth(16, 400);
        Log.d(LOGTAG, "Set zoom to 15");

        // Started once. isAlive is false only before the first start, while the fragment is alive.
        if(!locationEstimaterThread.isAlive()) {
            locationEstimaterThread.start();
        }

        // Centering opens initialCenteringLatch, which EQGetPoiAsyncTask waits for before showing
        // a POI, so this first centering cannot override it.
        centerMap();
    }

    private void setSearchFieldVisibility(boolean isVisible)
    {
        // Showing the field focuses it and asks for the soft keyboard; hiding clears the focus and
        // closes the keyboard. getActivity must be non-null.
        if(isVisible)
        {
            searchField.setVisibility(View.VISIBLE);
            searchField.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
        }
        else
        {
            searchField.setVisibility(View.GONE);
            searchField.clearFocus();
            InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    private void centerMap()
    {
        // Recentres on the last fix and turns following, bearing and zoom updates back on.
        analyticsRecordEventAction("MAP-Category", "Center Map");
        mapView.centerMapOnPositionSmooth(currentCoordinate, 800);
        followerMode = FOLLOWERMODE_POSITION;
        shouldUpdateBearing = true;
        shouldUpdateZoom = true;

        // Counting down an open latch again has no effect, so only the first call matters to
        // waiters.
        initialCenteringLatch.countDown();
    }

    public static String formatTime(long milliseconds)
    {

        // Splits milliseconds into days, hours, minutes and seconds. Examples: 5,400,000 ms gives
        // "1 hr 30 min", 3,600,000 ms gives "1 hr", 7,200,000 ms gives "2 hrs", and 86,400,000 ms
        // or more gives "> 24 hrs".
        long seconds = milliseconds / 1000;
        long days = seconds / 86400;    // 86400 secs = 1 day
        long hours = seconds % 86400 / 3600;
        long minutes = seconds % 3600 / 60;
        seconds = seconds % 60;

        String sRemainingTime;
        if(days > 0)
            sRemainingTime = "> 24 hrs";
        else if (hours > 0) {
            String pluralizeHours = " hr ";
            if(hours > 1)
                pluralizeHours = " hrs ";
            if(minutes > 0)
                sRemainingTime = hours + pluralizeHours + minutes + " min";
            else
                sRemainingTime = (hours + pluralizeHours).trim();
        }
        else if (minutes > 0)
        {
            // Under two minutes, more than 20 leftover seconds round up. 90,000 ms (1 min 30 s)
            // gives "2 min", 80,000 ms gives "1 min", and 45,000 ms gives "< 1 min".
            if(minutes < 2 && seconds > 20)
                minutes += 1;

            sRemainingTime = minutes + " min";
        }
        else
            sRemainingTime = "< 1 min";

        return sRemainingTime;
    }

    private String formatDistance(double distanceInMeters)
    {
        // Both formats round up. 17,000 m is 10.56 mi and gives "11mi"; 2,000 m is 1.243 mi and
        // gives "1.3mi".
        DecimalFormat wholeNumber = new DecimalFormat("#");
        DecimalFormat nearestTenth = new DecimalFormat("#.#");

        wholeNumber.setRoundingMode(RoundingMode.CEILING);
        nearestTenth.setRoundingMode(RoundingMode.CEILING);

        // 1609.3 m per mile. The three cases are 10 mi or more, above 0.1 mi, and up to 0.1 mi
        // (about 161 m), which is shown in feet.
        double distanceInMiles = distanceInMeters/1609.3;

        String sRemainingDistance;

        if(distanceInMiles >= 10)
        {
            sRemainingDistance = wholeNumber.format(distanceInMiles) +  "mi";
        }
        else if(distanceInMiles > 0.1)
        {
            sRemainingDistance = nearestTenth.format(distanceInMiles) + "mi";
        }
        else
        {
            // Short distances round up to 50 ft. 100 m is 0.0621 mi, or 328.1 ft; (328 + 49) / 50
            // = 7, giving "350ft". 0 m gives "0ft".
            double distanceInFeet = distanceInMiles*5280;

            //round up to nearest 50 ft
            int roundedDistanceInFeet = (((int)distanceInFeet + 49)/50)*50;

            sRemainingDistance = wholeNumber.format(roundedDistanceInFeet) + "ft";
        }

        return sRemainingDistance;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Stops location fixes and clears the history; onResume requests fixes again.
        locationManager.removeUpdates(this);
        locationHistory.clear();
    }

    //----------------------------------------------------------------------------------
    // Location Management Code
    //--------------------------------------------------------------------------------

    private LocationHistory locationHistory = new LocationHistory();

    /**
     * Asks for fine fixes with bearing and speed, which the estimator and heading use.
     * updateInterval is the minimum milliseconds between fixes, and the minimum distance is 0.
     */
    public void initializeLocationUpdates(long updateInterval)
    {
        Criteria fineCriteria = new Criteria();
        fineCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        fineCriteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        fineCriteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);
        fineCriteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
        fineCriteria.setSpeedRequired(true);
        fineCriteria.setAltitudeRequired(false);
        fineCriteria.setBearingRequired(true);

        // the minimum distance interval for notifications is 0.
        locationManager.removeUpdates(EQMapFragment.this);
        locationHistory.clear();
        // Removing first means repeated calls from onResume and launchNavigation keep one
        // registration. Callbacks run on the main looper, so onLocationChanged runs on the UI
        // thread.
        locationManager.requestLocationUpdates(updateInterval, 0, fineCriteria, EQMapFragment.this, baseContext.getMainLooper());
    }

    @Override
    public void onLocationChanged(Location location)
    {
        long currentTime = System.currentTimeMillis();

        // The debuggable flag of the installed app decides which fixes pass.
        int appFlags = this.getActivity().getApplicationContext().getApplicationInfo().flags;
        boolean isDebugBuild = (0 != (appFlags &  ApplicationInfo.FLAG_DEBUGGABLE));

        //release builds: only accept real locations
        //debug builds: accept real locations if no mocks in last 10 seconds
        if(isDebugBuild) {
            // Mock fixes are recognised by "mock" in the Location's string form. In a debug build,
            // with a mock fix at t = 0 s, a real fix at 6 s is dropped and one at 12 s is
            // accepted.
            if (location.toString().contains("mock")) {
                lastMockLocation = System.currentTimeMillis();
                locationUpdated(location);
            }
            else {
                if ((currentTime - lastMockLocation) >= 10000)
                    locationUpdated(location);
            }


        }
        else {
            if (!location.toString().contains("mock"))
                locationUpdated(location);
        }
    }

    long lastLocationUpdate = 0;
    /**
     * Starts at 0, so the first real fix in a debug build passes the 10 s check.
     */
    long lastMockLocation = 0;
    final Object onLocationChangedSync = new Object();
    /**
     * Adds an accepted fix to the history and copies it into currentLocation, currentCoordinate
     * and currentPosition. onLocationChangedSync serializes callers, and notifyAll on
     * currentPositionSync wakes tasks waiting for a fresh fix.
     */
    public void locationUpdated(Location location)
    {
            synchronized (onLocationChangedSync) {

                locationHistory.add(location);

                if (positionerManager == null)
                    positionerManager = SKPositionerManager.getInstance();

                // Created once and then only mutated, so objects already holding it see new
                // values.
                if (currentCoordinate == null) {
                    currentCoordinate = new SKCoordinate();
                }

                // The first fix creates currentPosition. Until then showRoute and the nearby
                // search do nothing.
                if (currentPosition == null) {
                    synchronized (currentPositionSync) {
                        currentPosition = new SKPosition();
                        currentLocation = location;
                        currentCoordinate.setLatitude(location.getLatitude());
                        currentCoordinate.setLongitude(location.getLongitude());
                        currentPosition.setHeading(location.getBearing());
                        currentPosition.setAltitude(location.getAltitude());
                        currentPosition.setHorizontalAccuracy(location.getAccuracy());
                        currentPosition.setSpeed(location.getSpeed());
                        currentPosition.setCoordinate(currentCoordinate);
                        currentPositionSync.notifyAll();
                    }
                } else {
                    synchronized (currentPositionSync) {
                        currentLocation = location;
                        currentCoordinate.setLatitude(location.getLatitude());
                        currentCoordinate.setLongitude(location.getLongitude());
                        currentPosition.setHeading(location.getBearing());
                        currentPosition.setAltitude(location.getAltitude());
                        currentPosition.setHorizontalAccuracy(location.getAccuracy());
                        currentPosition.setSpeed(location.getSpeed());
                        currentPosition.setCoordinate(currentCoordinate);
                        currentPositionSync.notifyAll();
                    }
                }
            }
    }

    /**
     * Reused on every estimator tick instead of allocating a new coordinate.
     */
    SKCoordinate estimatedCoordinate = new SKCoordinate();

    //moves the map position to the estimated current location about every 33 ms
    final Runnable locationEstimater = new Runnable()
    {
        @Override
        public void run()
        {
            // Roughly 30 updates a second: one estimate, one map update, then a 33 ms sleep.
            while (true)
            {
                // The estimator thread starts only in onSurfaceCreated, so mapView is set by the
                // time this runs. The loop ends when onDestroy interrupts it.
                Location location = locationHistory.estimateCurrentLocation();
                if (location != null)
                {
                    estimatedCoordinate.setLatitude(location.getLatitude());
                    estimatedCoordinate.setLongitude(location.getLongitude());
                    // Read before setPositionAsCurrent. With following off, the map is put back to
                    // this centre, so the view stays where it was before the tick.
                    SKCoordinate center = mapView.getMapCenter();
                    mapView.setPositionAsCurrent(estimatedCoordinate, location.getAccuracy(), false);

                    switch (followerMode)
                    {
                        case FOLLOWERMODE_POSITION:
                        case FOLLOWERMODE_ROUTE:
                            // The 33 ms animation matches the tick length, so each move finishes
                            // before the next one starts.
                            mapView.centerMapOnPositionSmooth(estimatedCoordinate, 33);
                            if (shouldUpdateBearing)
                                mapView.setMapHeading(location.getBearing(), true);
                            break;
                        case FOLLOWERMODE_POSITION_AND_HEADING:
                            mapView.centerMapOnPositionSmooth(estimatedCoordinate, 33);
                            if (shouldUpdateBearing)
                                mapView.setMapHeading(location.getBearing(), true);
                            break;
                        default:
                            mapView.centerMapOnPosition(center);
                            break;
                    }

                    lastLocationUpdate = System.currentTimeMillis();
                }

                try
                {
                    // onDestroy's interrupt arrives here, and the loop ends by returning.
                    Thread.sleep(33);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }
    };

    /**
     * Created with the fragment but started only in onSurfaceCreated, so mapView is set before the
     * loop reads it.
     */
    Thread locationEstimaterThread = new Thread(locationEstimater);

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {

    }

    @Override
    public void onProviderEnabled(String provider)
    {

    }

    @Override
    public void onProviderDisabled(String provider)
    {

    }

//-----------------------------------------------------------------------------------------------------------------
//
// NAVIGATION AND ROUTING METHODS
//
//------------------------------------------------------------------------------------------------------------------

    Runnable routeMonitor = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // Runs on an stpe thread and reads the latest accepted fix.
                SKCoordinate curLoc = new SKCoordinate(currentLocation.getLongitude(), currentLocation.getLatitude());

                // Finds the nearest route point, then the nearer of its adjacent segments; that
                // segment's end point gives the next instruction.
                int closestCoordinateIndex = findClosestCoordinate(curLoc);
                HashMap results = findNextInstruction(closestCoordinateIndex);
                double shortestDistance = (double) results.get("shortestDistance");
                int nextCoordinateIndex = (int) results.get("nextCoordinateIndex");
                int nextInstructionIndex = coordinateIndexToInstructionIndex.get(nextCoordinateIndex);

                //on the last segment and very close to the route
                if ((shortestDistance <= 0.0001) & (closestCoordinateIndex == routeCoordinates.size() - 1))
                {
                    // Arrival needs both the last route point as the closest one and a segment
                    // distance within 0.0001 degrees, ten times the 1 m scale noted below, so
                    // roughly 11 m.
                    destinationReached = true;
                    concludeNavigation();
                    return;
                }

                //.00001 = 1m on equator
                double rerouteDistance = 0.0003811;
                // 0.0003811 degrees is roughly 38 m on that scale. Farther from the route, a new
                // route is requested from the current position.
                if (shortestDistance > rerouteDistance)
                {
                    Log.d(LOGTAG, "Rerouting...");
                    reroute();
                }
                else
                {
                    // Only this branch reschedules the monitor. A reroute (until its route relaunches
                    // navigation), the destination or an exception ends the 500 ms chain.
                    updateInstructions(nextInstructionIndex);

                    // Driving zoom follows the time to the next maneuver: 10 s or less gives 21,
                    // 30 s or less gives 18, and otherwise 17. For example, 25,000 ms gives 18.
                    // Walking stays at 21.
                    if(shouldUpdateZoom && routeMode != routeModes.WALK)
                    {
                        if (timeToInstructionInMS <= 10000)                  //10 s
                            mapView.setZoomSmooth(21, 1500);
                        else if (timeToInstructionInMS <= 30000)        //30 s
                            mapView.setZoomSmooth(18, 1500);
                        else
                            mapView.setZoomSmooth(17, 1500);
                    }

                    //pedestrian zoom
                    if(shouldUpdateZoom && routeMode == routeModes.WALK)
                        mapView.setZoomSmooth(21, 1500);

                    runRouteMonitor(ROUTE_MONITOR_UPDATE_500);
                }
            }
            catch (Exception e)
            {
                Log.e(LOGTAG,  e.toString());
                e.printStackTrace();
            }
        }
    };   //end routeMonitor runnable

    ScheduledFuture<?> routeMonitorFuture;
    /**
     * Keeps one pending tick: the previous future is cancelled before the new one is scheduled, so
     * a fresh launch does not leave an older chain running.
     */
    public void runRouteMonitor(int navUpdateInterval)
    {
        if (routeMonitorFuture != null)
        {
            routeMonitorFuture.cancel(true);
        }

        routeMonitorFuture =  stpe.schedule(routeMonitor, navUpdateInterval, TimeUnit.MILLISECONDS);

    }

    public void concludeNavigation()
    {
        // Ends navigation. It stops the monitor, restores the normal map UI on the UI thread,
        // reports arrival if reached, resets the route tables, clears mNavigationFlag and clears
        // the server-side destination.
        analyticsRecordEventAction("MAP-Category", "concludeNavigation()");
        try {
            // cancel(false) lets a tick that is already running finish.
            if (routeMonitorFuture != null)
                routeMonitorFuture.cancel(false);

            Activity a = getActivity();
            if(a != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnOverlay.setVisibility(View.VISIBLE);
                        navigationTop.setVisibility(View.GONE);
                        navigationBottom.setVisibility(View.GONE);
                        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                        mapView.invalidate();
                        mapView.requestLayout();
                        rootView.invalidate();
                        rootView.requestLayout();
                        // Returns to the flat 2D view at zoom 16, leaving the navigation camera.
                        mapView.getMapSettings().setMapDisplayMode(SKMapSettings.SKMapDisplayMode.MODE_2D);
                        mapView.setZoomSmooth(16, 300);
                    }
                });
            }

            // Only routeMonitor sets destinationReached, so the cancel button ends navigation
            // without the arrival toast or notice.
            if (destinationReached)
            {
                displayToast("Destination reached!", Toast.LENGTH_LONG);

                if (internalReceiver != null) {
                    Bundle data = new Bundle();
                    data.putString("destinationreached", "true");
                    internalReceiver.send(EQMapFragment.ACTION_DESTINATION_REACHED, data);
                }
            }

            // Empties routeCoordinates and the per-coordinate tables so the next launch fills them
            // from index 0.
            initializeNavigationVariables();
            mNavigationFlag = false;

            //clear previous destination intent
            removeDestinationIntent();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }



    /**
     * Scans every route point by air distance and returns the first index at the minimum. An empty
     * route returns 0.
     */
    public int findClosestCoordinate(SKCoordinate curLoc)
    {
        int closestCoordinateIndex = 0;
        double shortestDistance = 99999999;
        double distance;
        for (int i = closestCoordinateIndex; i < routeCoordinates.size(); i++)
        {
            distance = SKGeoUtils.calculateAirDistanceBetweenCoordinates(curLoc, routeCoordinates.get(i));
            if (distance < shortestDistance)
            {
                shortestDistance = distance;
                closestCoordinateIndex = i;
            }
        }

        return closestCoordinateIndex;
    }

    /**
     * Returns "shortestDistance", the distance in degrees from the fix to the nearer adjacent
     * segment of the closest point, and "nextCoordinateIndex", that segment's end index. For
     * example, with the closest point 5, segment 4-5 at 0.0002 and segment 5-6 at 0.0001, it
     * returns 0.0001 and 6.
     */
    public HashMap findNextInstruction(int closestCoordinateIndex)
    {
        HashMap results = new HashMap();
        // JTS coordinates are built as (lat, lon) for both the fix and the route, so distances are
        // plane distances in degrees.
        com.vividsolutions.jts.geom.Coordinate curLoc = new  com.vividsolutions.jts.geom.Coordinate(currentLocation.getLatitude(), currentLocation.getLongitude());
        com.vividsolutions.jts.geom.Coordinate prevCoordinate;
        com.vividsolutions.jts.geom.Coordinate closestCoordinate;
        com.vividsolutions.jts.geom.Coordinate nextCoordinate;
        SKCoordinate skPrevCoordinate;
        SKCoordinate skClosestCoordinate;
        SKCoordinate skNextCoordinate;
        LineSegment lineOne;
        LineSegment lineTwo;
        double distanceToLineOne;
        double distanceToLineTwo;

        // At the first point only the segment toward point 1 exists.
        if (closestCoordinateIndex == 0)
        {
            skClosestCoordinate = routeCoordinates.get(closestCoordinateIndex);
            closestCoordinate = new  com.vividsolutions.jts.geom.Coordinate(skClosestCoordinate.getLatitude(), skClosestCoordinate.getLongitude());
            skNextCoordinate = routeCoordinates.get(closestCoordinateIndex + 1);
            nextCoordinate = new  com.vividsolutions.jts.geom.Coordinate(skNextCoordinate.getLatitude(), skNextCoordinate.getLongitude());
            results.put("shortestDistance", new LineSegment(closestCoordinate, nextCoordinate).distance(curLoc));
            results.put("nextCoordinateIndex", 1);
        }
        //otherwise coordinate is the one on the edge of the route and calculate the shortest distance from the point to the route on the same line
        else if (closestCoordinateIndex == routeCoordinates.size() - 1)
        {
            // At the last point only the segment arriving from the point before exists, and the
            // next index is the last point.
            skClosestCoordinate = routeCoordinates.get(closestCoordinateIndex - 1);
            closestCoordinate = new com.vividsolutions.jts.geom.Coordinate(skClosestCoordinate.getLatitude(), skClosestCoordinate.getLongitude());
            skNextCoordinate = routeCoordinates.get(closestCoordinateIndex);
            nextCoordinate = new com.vividsolutions.jts.geom.Coordinate(skNextCoordinate.getLatitude(), skNextCoordinate.getLongitude());
            results.put("shortestDistance", new LineSegment(closestCoordinate, nextCoordinate).distance(curLoc));
            results.put("nextCoordinateIndex", closestCoordinateIndex);
        } //otherwise, the coordinate is in the middle of the route and the shortest distance is the one to
        //the two lines passing by the closest coordinate
        else
        {
            skPrevCoordinate = routeCoordinates.get(closestCoordinateIndex - 1);
            prevCoordinate = new com.vividsolutions.jts.geom.Coordinate(skPrevCoordinate.getLatitude(), skPrevCoordinate.getLongitude());
            skClosestCoordinate = routeCoordinates.get(closestCoordinateIndex);
            closestCoordinate = new com.vividsolutions.jts.geom.Coordinate(skClosestCoordinate.getLatitude(), skClosestCoordinate.getLongitude());
            skNextCoordinate = routeCoordinates.get(closestCoordinateIndex + 1);
            nextCoordinate = new com.vividsolutions.jts.geom.Coordinate(skNextCoordinate.getLatitude(), skNextCoordinate.getLongitude());
            lineOne = new LineSegment(prevCoordinate, closestCoordinate);
            lineTwo = new LineSegment(closestCoordinate, nextCoordinate);

            distanceToLineOne = lineOne.distance(curLoc);
            distanceToLineTwo = lineTwo.distance(curLoc);

            // On a tie, the later segment wins and the next index moves forward.
            if (distanceToLineOne < distanceToLineTwo)
            {
                results.put("shortestDistance", distanceToLineOne);
                results.put("nextCoordinateIndex", closestCoordinateIndex);
            }
            else
            {
                results.put("shortestDistance", distanceToLineTwo);
                results.put("nextCoordinateIndex", closestCoordinateIndex + 1);
            }
        }

        return results;
    }

    /**
     * Replaces the route list and all tables with empty lists and resets the per-route markers.
     * launchNavigation's size check relies on the tables starting empty.
     */
    private void initializeNavigationVariables()
    {
        routeCoordinates = new ArrayList<>();
        timeToInstructionInMS =  0;
        previousDirectionChangeInstructionCoordinateIndex = -1;
        previousStreet = null;
        destinationReached = false;
        coordinateIndexToInstructionIndex = new ArrayList<>();
        coordinateIndexToTotalRemainingDistance = new ArrayList<>();
        intervalToRemainingInstructionDistance = new ArrayList<>();
        coordinateToIndexToTotalRemainingTime = new ArrayList<>();
        intervalToRemainingInstructionTime = new ArrayList<>();
    }

    /**
     * Shows "rerouting", clears the route, and asks for a new one from the current position in the
     * same mode. mNavigationFlag stays true, so the response relaunches navigation and restarts
     * the monitor.
     */
    public void reroute()
    {
        displayRerouting();
        initializeNavigationVariables();
        showRoute(routeMode);
    }

    public void displayRerouting()
    {
        analyticsRecordEventAction("MAP-Category", "displayRerouting()");
        Activity a = getActivity();
        if(a !=  null)
        {
            //UI code belongs on UI thread
            a.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    // Clears the distance and hides the turn arrow while a new route is awaited.
                    textDirectionDigit.setText("");
                    imgNavigationDirection.setVisibility(View.INVISIBLE);
                    String reroutingStr = getResources().getString(R.string.rerouting);
                    textDirectionText.setText(reroutingStr);
                }
            });
        }
    }

    public void updateInstructions(int  nextInstructionIndex)
    {
        String text;
        int sign;
        JSONObject instruction;
        double instructionDistance;
        long instructionTime;
        SKCoordinate instructionCoordinate;
        double distanceToInstructionInMeters;
        long currentTimeInMS;
        long arrivalTimeInMS;
        long timeFromInstructionToFinish;
        long totalTimeRemaining;
        double totalRemainingDistance;
        int instructionCoordinateIndex;
        int turnSignImageId;
        Date date;
        SimpleDateFormat sdf;

        String nextInstructionText;
        String totalRemainingDistanceText;
        String distanceToInstructionText;
        String totalTimeRemainingText;
        String formattedArrivalTime;

        try
        {
            // Instruction next - 1 supplies the distance, time and interval end; the maneuver lies
            // at that end. Instruction next supplies the text and turn sign shown for that
            // maneuver.
            instruction = routeJSON.getJSONArray("paths").getJSONObject(0).getJSONArray("instructions").getJSONObject(nextInstructionIndex - 1);
            text = routeJSON.getJSONArray("paths").getJSONObject(0).getJSONArray("instructions").getJSONObject(nextInstructionIndex).getString("text");
            sign = routeJSON.getJSONArray("paths").getJSONObject(0).getJSONArray("instructions").getJSONObject(nextInstructionIndex).getInt("sign"); //Turn indication
            turnSignImageId = getTurnImageId(sign);

            // "Finish!" is reworded using the last street seen. After "Turn right onto Main St",
            // the split keeps " Main St", including its leading space.
            if (text.equals("Finish!"))
            {
                if (previousStreet != null)
                    text = "Continue on " + previousStreet + " to the destination";
                else
                    text = "Continue to the destination";
            }
            else if (text.contains("onto"))
                previousStreet = text.split("onto")[1];

            nextInstructionText = text;

            instructionDistance = instruction.getDouble("distance");
            instructionTime = instruction.getLong("time");
            // The interval end is the maneuver's route coordinate.
            instructionCoordinateIndex = instruction.getJSONArray("interval").getInt(1);
            instructionCoordinate = routeCoordinates.get(instructionCoordinateIndex);

            SKCoordinate curLoc = new SKCoordinate(currentLocation.getLongitude(), currentLocation.getLatitude());
            //Distance to point
            distanceToInstructionInMeters = SKGeoUtils.calculateAirDistanceBetweenCoordinates(curLoc, instructionCoordinate);

            // Example: 300 m to a maneuver whose instruction covers 600 m in 60,000 ms gives
            // 30,000 ms. With 40,000 ms remaining after the maneuver, the total is 70,000 ms,
            // shown as "1 min". The remaining distance is 300 + 400 = 700 m, about 0.435 mi, shown
            // as "0.5mi".
            distanceToInstructionText = formatDistance(distanceToInstructionInMeters);

            //value in milliseconds,
            timeToInstructionInMS = Math.round((distanceToInstructionInMeters / instructionDistance) * instructionTime);

            //value in milliseconds,
            timeFromInstructionToFinish = Math.round(coordinateToIndexToTotalRemainingTime.get(instructionCoordinateIndex));
            totalTimeRemaining = timeToInstructionInMS + timeFromInstructionToFinish;

            //current time in milliseconds
            currentTimeInMS = new Date().getTime();
            //arrival time in milliseconds
            arrivalTimeInMS = currentTimeInMS + totalTimeRemaining;
            // Arrival is now plus the total remaining time, shown in 12-hour "hh:mm a" form.
            date = new Date(arrivalTimeInMS);
            sdf = new SimpleDateFormat("hh:mm a", Locale.US);
            formattedArrivalTime = sdf.format(date);

            totalRemainingDistance = (distanceToInstructionInMeters + coordinateIndexToTotalRemainingDistance.get(instructionCoordinateIndex));
            totalRemainingDistanceText = formatDistance(totalRemainingDistance);
            totalTimeRemainingText = formatTime(totalTimeRemaining);

            // Warns once per maneuver point. checkDirectionChange skips straight-ahead signs and
            // points already warned.
            addingNotificationWarningBeforeChangeDirection(distanceToInstructionText, instructionCoordinateIndex, turnSignImageId);

            Activity a = getActivity();
            if (a != null)
            {
                a.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A sign without a mapped image (id 0) keeps the arrow that was last
                        // shown.
                        if (turnSignImageId != 0) {
                            imgNavigationDirection.setVisibility(View.VISIBLE);
                            imgNavigationDirection.setImageResource(turnSignImageId);
                        }
                        txtTimeRemaining.setText(totalTimeRemainingText);
                        txtDistanceRemaining.setText(totalRemainingDistanceText);
                        textDirectionText.setText(nextInstructionText);
                        textDirectionDigit.setText(distanceToInstructionText);
                        txtArrivalTime.setText(formattedArrivalTime);
                    }
                });
            }

        } catch (JSONException ex){
            Log.e(LOGTAG, "UpdateInstructions JSON Exception: " + ex.toString());
        }
    }

    /**
     * Maps route signs -3 to 3 from sharp left to sharp right, and 4 to the destination flag.
     * Other signs are logged and return 0, which updateInstructions treats as "no arrow change".
     */
    public int getTurnImageId(int sign) {
        int imageId = 0;
        switch (sign) {
            case -3:
                imageId = R.drawable.sharp_left;
                break;
            case -2:
                imageId = R.drawable.left;
                break;
            case -1:
                imageId = R.drawable.slight_left;
                break;
            case 0:
                imageId = R.drawable.straight;
                break;
            case 1:
                imageId = R.drawable.slight_right;
                break;
            case 2:
                imageId = R.drawable.right;
                break;
            case 3:
                imageId = R.drawable.sharp_right;
                break;
            case 4:
                imageId = R.drawable.destination;
                break;
            default:
                Log.e(LOGTAG, "Expected [-3,3] for sign, received: " + sign);
                break;
        }
        return imageId;
    }

    private BroadcastReceiver navigationIntentManager = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    };


    @Override
    public void onLowMemory()
    {
        Log.d(LOGTAG, "onLowMemory");
        onTrimMemory(TRIM_MEMORY_COMPLETE);
    }

    @Override
    public void onTrimMemory(int level)
    {
        Log.d(LOGTAG, "onTrimMemory " + level);

        switch(level)
        {
            case TRIM_MEMORY_COMPLETE:
            case TRIM_MEMORY_MODERATE:
        }
    }

    /**
     * True for a turn image other than straight at a maneuver not yet warned about. For example,
     * with 12 stored, a right turn at 12 is false and one at 20 is true.
     */
    public boolean checkDirectionChange(int instructionCoordinateIndex, int turnImageId)
    {
        return turnImageId != R.drawable.straight && (previousDirectionChangeInstructionCoordinateIndex == -1 || previousDirectionChangeInstructionCoordinateIndex != instructionCoordinateIndex);
    }

    private void addingNotificationWarningBeforeChangeDirection(String distanceToInstructionText, int instructionCoordinateIndex, int turnSignImageId)
    {
        // The index is stored only after EQUtils reports success, so a failed notification is
        // tried again on the next tick.
        if (checkDirectionChange(instructionCoordinateIndex, turnSignImageId))
        {
            boolean warningNotificationAddedSuccessfully = EQUtils.addingWarningNotification(distanceToInstructionText, getActivity().getApplicationContext());
            if(warningNotificationAddedSuccessfully)
                previousDirectionChangeInstructionCoordinateIndex = instructionCoordinateIndex;
        }
    }

    /**
     * Checks every layer when the preferences file is empty. A file holding any key, even one
     * unchecked layer, is left as it is. mPoiName must already be filled by mapLayerData.
     */
    public void settingInitialPreferences()
    {
        //enable all layers when nothing has been selected yet
        if (getSharedpreferences() != null) {
            if (getSharedpreferences().getAll().isEmpty()) {
                for (String str : mPoiName) {
                    // Each put goes through its own editor and is written with apply.
                    getMapLayerSelectionEditor().putBoolean(str, true).apply();
                }
            }
        }
    }

// -------------------------------------------------------------------------------------------------------------------------------------------
// Menu and SearchView Management Code
//--------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {

       // The location button recentres and resumes following, and the cancel button ends
       // navigation.
       if (v == btnLocation) {
            centerMap();
        } else if (v == btnCancel) {
           concludeNavigation();

        } else if (v == btnOverlay) {

            long t1 = System.nanoTime();

            btnOverlay.setEnabled(false);               //disable button so user can't tap it multiple times

            //layer data is prerequisite for displaying dialog with toggle selection
            if(overlayResponse != null) {
                // A fresh editor stages this visit's checkbox changes for the dialog's OK and
                // Cancel.
                editorSelectedMapLayers = getMapLayerSelectionEditor();
                displayMapLayersDialog();
            }
            else {
                Log.w(LOGTAG, "overlayResponse was null during btnOverlay click");
                displayToast("Network Error");
                // Without layer data the dialog cannot be built, so the list is requested again
                // for the next tap.
                ApicallForMapLayers("maplayers");
            }

            btnOverlay.setEnabled(true);
            long t2 = System.nanoTime();
            Log.d(LOGTAG, "click maplayers took " + ((t2 - t1)/1000000) + " ms");
        }
    }

    /**
     * Posts to the UI thread, so background tasks and socket callbacks can call it. Nothing is
     * shown when the fragment is detached.
     */
    private void displayToast(final String message) {
        displayToast(message, Toast.LENGTH_SHORT);
    }

    private void displayToast(final String message, final int toastLength)
    {
        Activity a = getActivity();
        if(a != null)
        {
            a.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast toast = Toast.makeText(getActivity(), message, toastLength);
                    if(toast != null)
                        toast.show();
                }
            });
        }
    }

    //Displaying a dialog with custom List
    private void displayMapLayerDialog()
    {
        // Layer dialog variant whose OK clears the map and commits the choices without fetching or
        // drawing POIs.
        progressDialogMapLayers = ProgressDialog.show(getActivity(), "", "Please Wait....", true, false, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                progressDialogMapLayers.dismiss();
            }
        });

        Thread threadMapLayers = new Thread(new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        listviewData = (ListView) mapLayersDialog.findViewById(R.id.listviewData);
                        final EQCustomListOverlay adaptor = new EQCustomListOverlay(getActivity(), mPoiName, mPoiBitmap, sharedpreferences, EQMapFragment.this, mAlwaysOn);
                        final Button btnOk = (Button) mapLayersDialog.findViewById(R.id.mbtnOk);
                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mapView.deleteAllAnnotationsAndCustomPOIs();
                                mapView.clearAllOverlays();

                                editorSelectedMapLayers.commit();
                                mapLayersDialog.dismiss();
                                isOverlayPlot = true;
                            }
                        });
                        Button btnCancel = (Button) mapLayersDialog.findViewById(R.id.mbtnCancel);
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (editorSelectedMapLayers != null) {
                                    editorSelectedMapLayers.clear();
                                }

                                if (mapLayersDialog != null)
                                    mapLayersDialog.dismiss();
                            }
                        });
                        Log.d(LOGTAG, "mapLayersDialog.show()");
                        mapLayersDialog.show();
                        listviewData.setAdapter(adaptor);
                    }
                });
            }
        });
        threadMapLayers.start();
    }

    /**
     * One "true"/"false" per layer in layer order, filled by setMapOverlays.
     */
    private ArrayList<String> mIsChecked;

    //comma separated list of the layers checked in the preferences
    private String getLayersListFromPreferences()
    {
        String layerList = "";
        sharedpreferences = getSharedpreferences();
        if (sharedpreferences != null) {
            // Keeps keys whose value is Boolean true and ends each with a comma, in the map's
            // iteration order. For example {Parking: true, seat: false, Food: true} gives
            // "Parking,Food," or "Food,Parking,". An empty or missing file gives "".
            Map<String, ?> keys = sharedpreferences.getAll();
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                if (entry.getValue().equals(true))
                    layerList = layerList + entry.getKey() + ",";
            }
        }
        return layerList;
    }

    /**
     * Requests the layer list. On success it rebuilds the layer lists, checks all layers on first
     * run, fetches and draws the checked layers' POIs, refreshes an open layers dialog, and
     * handles a passed-in location. Failures show a toast.
     */
    private void ApicallForMapLayers(final String mMapLayears) {

       if (EQSettings.getInstance().getApiBaseUrl() != null) {
            EQApiMethods restService = EQRestClient.getClient(EQSettings.getInstance().getApiBaseUrl());
            Call<String> call = restService.getOverlayList(mMapLayears);

            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Response<String> response) {
                    try {
                        // Stored in the static overlayResponse, which mapLayerData and the overlay
                        // button read.
                        overlayResponse = new Gson().fromJson(response.body(), EQOverlayResponse.class);

                        mapLayerData();
                        settingInitialPreferences();
                        // Waits up to 15 s for the POIs.
                        JSONArray layerData = fetchSelectedLayerPOI(getLayersListFromPreferences());
                        displaySelectedLayerPOI(layerData, false);

                        // A dialog opened before the data arrived is rebuilt with it.
                        if (mapLayersDialog.isShowing()) {
                            mapLayersDialog.dismiss();
                            displayMapLayersDialog();
                        }

                        // The pin for the passed-in location needs the "seat" layer icon, so it is
                        // plotted only after the layers load. The map stops following my position
                        // and is centred on it, and the host is told to hide its search icon.
                        if (locationCoordinatesOfTicketNumber != null) {
                            btnOverlay.setVisibility(View.GONE);
                            plotAnnotationPointOnMap(locationCoordinatesOfTicketNumber);
                            followerMode = FOLLOWERMODE_NONE;
                            mapView.centerMapOnPosition(locationCoordinatesOfTicketNumber);

                            if (internalReceiver != null) {
                                Bundle data = new Bundle();
                                data.putString("searchiconvisibility", "false");
                                internalReceiver.send(ACTION_SEARCH_ICON, data);
                            }
                        }
                    } catch (Exception ex) {
                        Log.e(LOGTAG, ex.toString());
                        ex.printStackTrace();
                        Toast toast = Toast.makeText(getActivity(), "Failed to retrieve map POIs", Toast.LENGTH_SHORT);
                        if (toast != null)
                            toast.show();
                    }
                }

                @Override
                public void onFailure(Throwable t)
                {
                    // A failed request leaves overlayResponse as it was; the overlay button asks
                    // again when tapped.
                    Toast toast = Toast.makeText(getActivity(), "Failed to retrieve map POIs", Toast.LENGTH_SHORT);
                    if(toast != null)
                        toast.show();
                    Log.e("onSurfaceCreated", "onFailure", t);
                }
            });

        } else {
            Log.e("ApicallForMapLayers", "API Base Url has not been Set.");
            Toast toast = Toast.makeText(getActivity(), "Network connection issues.  Try again later", Toast.LENGTH_SHORT);
            if(toast != null)
                toast.show();
        }
    }

    /**
     * Called when the dialog reports its focus change: the loading view goes and the list and
     * buttons appear.
     */
    private void unhideMapOverlayViews()
    {
        mapLayersDialog.findViewById(R.id.loadingMapLayers).setVisibility(View.GONE);
        mapLayersDialog.findViewById(R.id.listviewData).setVisibility(View.VISIBLE);
        mapLayersDialog.findViewById(R.id.linearButtonlayout).setVisibility(View.VISIBLE);
    }

    HashMap <Integer, String> hashAnnotationIdPoiId = new HashMap<>();  //annotation id (poiId hash) <--> poiId
    HashMap <String, Integer> hashPoiIdOverlayId = new HashMap<>(); //randomly generated integers for unique overlay ID <--> PoiId
    /**
     * POI id to name and description, read by onAnnotationSelected through hashAnnotationIdPoiId.
     */
    HashMap <String, String> hashPoiIdName = new HashMap<>();
    HashMap <String, String> hashPoiIdDescription = new HashMap<>();
    //for poi-ws
    HashMap <String, TextView> hashPoiIdCapacityTextView = new HashMap<>();
    /**
     * Hashes of POI ids whose latest parking message said "monitored". Annotation ids are those
     * same hashes, so showAvailableParkingConnected fades or restores just these icons.
     */
    Set<Integer> setOfMonitoredParkingPoiIds = new HashSet<>();
    //websocket
    private boolean isWebSocketConnectionAlive = false;
    /**
     * Time of the last socket open or message, compared with the 21 s limit by the monitor task.
     */
    private long webSocketLastPingTimeInMills = 0;
    /**
     * Replaced in onResume and onOpen, and cancelled in onPause.
     */
    private MonitorParkingWebSocketAsyncTask monitorParkingWebSocketAsyncTask = null;

// -------------------------------------------------------------------------------------------------------------------------------------------
// Parking Update WebSocket
//--------------------------------------------------------------------------------------------------------------------------------------------

    private void closeWebSocket()
    {
        // close asks the socket to shut, and the client is dropped at once. If onClose then runs,
        // its delayed reconnect goes ahead only while the fragment is resumed and "Parking" is
        // still checked.
        if (mWebSocketClient != null) {
            Log.d(LOGTAG, "Parking Update WebSocket attempting close");
            mWebSocketClient.close();
            mWebSocketClient = null;
        }
    }

    private void connectWebSocket()
    {
        Log.d(LOGTAG, "connectWebSocket() started...");
        sharedpreferences = getSharedpreferences();
        // The socket is used only while the "Parking" layer is checked.
        if (!sharedpreferences.getBoolean("Parking", false)) {
            Log.d(LOGTAG, "connectWebSocket() Parking not selected. exit.");
            return;
        }
        if (mapView == null) {
            Log.d(LOGTAG, "connectWebSocket() mapView is null. exit.");
            return;
        }

        //build the parking updates uri from the routing server url
        URI uri;
        try {
            if (EQSettings.getInstance().getRoutingBaseUrl() == null)
                return;

            // The socket address is built from the routing URL: https maps to wss and anything
            // else to ws, with the same authority, path and "/parking/updates" appended. An https
            // base with path /api gives path /api/parking/updates; an http base with an empty path
            // gives /parking/updates.
            URL url = new URL(EQSettings.getInstance().getRoutingBaseUrl());
            String wsScheme = "https".equalsIgnoreCase(url.getProtocol()) ? "wss://" : "ws://";
            String parkingWSUri = wsScheme + url.getAuthority();
            if (url.getPath().length() > 0 && url.getPath().charAt(0) == '/')
                parkingWSUri = parkingWSUri + url.getPath();
            else
                parkingWSUri = parkingWSUri + "/" + url.getPath();

            if (parkingWSUri.charAt(parkingWSUri.length() - 1) == '/')
                parkingWSUri = parkingWSUri + "parking/updates";
            else
                parkingWSUri = parkingWSUri + "/parking/updates";

            uri = new URI(parkingWSUri);
            if (uri == null)
                return;
        } catch (Exception e) {
            Log.e(LOGTAG, "connectWebSocket", e);
            return;
        }

        //ping an existing connection instead of reconnecting
        if (mWebSocketClient != null) {
            // A client that is connecting or open is kept, and only a ping frame's payload is sent
            // on it. A client in any other state is closed and replaced.
            switch (mWebSocketClient.getReadyState()) {
                case CONNECTING:
                case OPEN:
                {
                    FramedataImpl1 resp = new FramedataImpl1(Framedata.Opcode.PING);
                    if (mWebSocketClient != null)
                        mWebSocketClient.send(resp.getPayloadData().array());
                    return;
                }
                default:
                    mWebSocketClient.close();
                    mWebSocketClient = null;
                    break;
            }
        }

        mWebSocketClient = new WebSocketClient(uri, new Draft_17()) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.d(LOGTAG, "Parking Update WebSocket Opened | " + this.uri.toString());
                // A reconnect after the socket was marked dead restores the faded parking icons.
                if (!isWebSocketConnectionAlive && monitorParkingWebSocketAsyncTask != null)
                    showAvailableParkingConnected(true);

                isWebSocketConnectionAlive = true;
                webSocketLastPingTimeInMills = System.currentTimeMillis();
                // Starts a fresh monitor unless onPause cancelled the current one.
                if (!monitorParkingWebSocketAsyncTask.isCancelled()) {
                    monitorParkingWebSocketAsyncTask = new MonitorParkingWebSocketAsyncTask();
                    monitorParkingWebSocketAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void onMessage(String message) {
                if (message != null) {
                    if (!isWebSocketConnectionAlive) {
                        isWebSocketConnectionAlive = true;
                        showAvailableParkingConnected(true);
                    }
                    // Any message, "ping" included, refreshes the heartbeat time.
                    webSocketLastPingTimeInMills = System.currentTimeMillis();

                    if (!message.equalsIgnoreCase("ping")) {
                        String POIID = "poiId";
                        String ETA = "eta";
                        String VALUE = "value";
                        String GEOJSON_GEOMETRY = "geometry";
                        String COUCHDBID = "_id";
                        try {
                            JSONObject data = new JSONObject(message);
                            // Message shapes: poiId with eta shows an ETA callout; geometry with
                            // _id and properties updates a parking label; poiId with value finds
                            // the annotation but changes nothing. A message without a poiId is
                            // logged.
                            if (data.has(ETA) && data.has(POIID)) {
                                setPOIAnnotationData(data.getString(POIID), data.getString(ETA), "ETA");
                            } else if (data.has(GEOJSON_GEOMETRY) && data.has(COUCHDBID)) {
                                String availableParking = "0";
                                JSONObject properties = data.getJSONObject("properties");
                                if (properties != null) {
                                    // An unmonitored POI gets a blank label and leaves the
                                    // monitored set; a monitored one shows its availableParking
                                    // count.
                                    if (!checkPoiIsMonitored(properties)) {
                                        availableParking = " ";
                                        setOfMonitoredParkingPoiIds.remove(data.getString(COUCHDBID).hashCode());
                                    } else {
                                        availableParking = properties.getString("availableParking");
                                        setOfMonitoredParkingPoiIds.add(data.getString(COUCHDBID).hashCode());
                                    }
                                }
                                // The count for monitored POIs, a single space otherwise.
                                setPOIAnnotationData(data.getString(COUCHDBID), availableParking, "PARKING");
                            } else if (!data.has(POIID)) {
                                Log.i(LOGTAG, "Parking Update WebSocket message did not include poiId.  Nothing to do");
                            } else {
                                setPOIAnnotationData(data.getString(POIID), data.getString(VALUE), null);
                            }
                        } catch (Exception e) {
                            Log.e(LOGTAG, "ParkingWS: onMessage error: " + e);
                            e.printStackTrace();
                        }
                    } else {
                        Log.d(LOGTAG, "ParkingWS: onMessage() - ping");
                    }
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.d(LOGTAG, "Parking Update WebSocket Closed");
                //reconnect after a short delay
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // Waits 4,000 ms before reconnecting, and connectWebSocket checks the
                            // preference and the map again. The sleep runs on the thread pool, so
                            // it holds back no execute() task. A map no longer shown (onPause
                            // closed the socket) does not reconnect.
                            Thread.sleep(4000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        // Reconnects only while the fragment is resumed.
                        if (isResumed())
                            connectWebSocket();
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onError(Exception e) {
                Log.e(LOGTAG, "Parking Update WebSocket err:", e);
                // After an error the reconnect waits 4 s and goes ahead only when the socket has
                // not been marked alive meanwhile; it does not check isResumed.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            Thread.sleep(4000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        if (!isWebSocketConnectionAlive)
                            connectWebSocket();
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
        // connect returns immediately, and onOpen or onError report the outcome later.
        mWebSocketClient.connect();
    }

    private Boolean checkPoiIsMonitored(JSONObject properties)
    {
        String MONITORED = "monitored";
        Boolean isMonitored = false;
        if (properties != null) {
            try {
                // True when "monitored" is present and reads as boolean true or as the string
                // "true" in any case. A missing key gives false, and a value getBoolean cannot
                // read, such as "yes", throws and gives false.
                if (properties.has(MONITORED) && (properties.getBoolean(MONITORED) || properties.getString(MONITORED) != null && properties.getString(MONITORED).equalsIgnoreCase("true")))
                    isMonitored = true;
            } catch (JSONException e) {
                Log.e(LOGTAG, "checkPoiIsMonitored() e: " + e);
            }
        }
        return isMonitored;
    }

    /**
     * Finds the annotation whose id is key's hash by scanning all annotations. "ETA" data is
     * milliseconds: "600000" is shown as "10 min". "PARKING" data replaces the label text, and any
     * other type changes nothing.
     */
    private void setPOIAnnotationData(String key, String data, String dataType)
    {
        int uniqueId = key.hashCode();
        String dataFormatted = data;
        List<SKAnnotation> annotationList = mapView.getAllAnnotations();
        SKAnnotation skAnnotation = null;
        for (SKAnnotation a : annotationList) {
            if (a.getUniqueID() == uniqueId) {
                skAnnotation = a;
                break;
            }
        }

        if (skAnnotation == null) {
            Log.w(LOGTAG, "annotation for " + key + " was not found");
        } else if (dataType != null && dataType.equals("ETA")) {
            dataFormatted = formatTime(Long.parseLong(data));
            drawpoiETA(skAnnotation, dataFormatted);
        } else if (dataType != null && dataType.equals("PARKING")) {
            updateParkingCapacity(key, skAnnotation, dataFormatted);
        }
    }

    //replaces the annotation with a copy showing the new capacity
    private void updateParkingCapacity(String poiId, SKAnnotation poiAnnotation, String capacity)
    {
        Log.d(LOGTAG, "updateParkingCapacity() called.");
        try {
            // Updates only while the map is shown. The annotation is deleted and re-added under
            // the same id with the same location and minimum zoom, reusing its inflated view with
            // the new label text.
            if (mapView != null && mapView.isShown()) {
                mapView.deleteAnnotation(poiAnnotation.getUniqueID());
                SKAnnotation replacement = new SKAnnotation(poiAnnotation.getUniqueID());
                replacement.setLocation(poiAnnotation.getLocation());
                replacement.setMininumZoomLevel(poiAnnotation.getMininumZoomLevel());
                SKAnnotationView originalView = poiAnnotation.getAnnotationView();
                SKAnnotationView replacementView = new SKAnnotationView();
                RelativeLayout rl = (RelativeLayout) originalView.getView();
                TextView tv = (TextView) rl.findViewById(R.id.capacity);
                tv.setText(capacity);
                replacementView.setView(rl);
                replacement.setAnnotationView(replacementView);
                mapView.addAnnotation(replacement, SKAnimationSettings.ANIMATION_NONE);
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "updateParkingCapacity() error: " + e);
            e.printStackTrace();
        }
    }

    private void drawpoiETA(SKAnnotation mPoi, final String mETA)
    {
        try {
            // The ETA annotation reuses the POI's id, location and minimum zoom.
            mAnnotationPoi = new SKAnnotation(mPoi.getUniqueID());
            mAnnotationPoi.setLocation(mPoi.getLocation());
            mAnnotationPoi.setMininumZoomLevel(5);
            mAnnotationPoi.setAnnotationType(39);
            mapView.addAnnotation(mAnnotationPoi, SKAnimationSettings.ANIMATION_NONE);

            mapPopup = mapHolder.getCalloutView();
            mPoiview = getActivity().getLayoutInflater().inflate(R.layout.eq_poi_eta_time, null);

            // Posted to the map view so the callout is built on the UI thread. Its offset is 6% of
            // the map width, for example 65 px on 1080 px.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mapPopup.setCustomView(mPoiview);
                    TextView txtEta = (TextView) mapPopup.findViewById(R.id.etaText);
                    txtEta.setText(mETA);
                    int mapPopupOffset = (int) (mapView.getWidth() * 0.06);
                    mapPopup.setVerticalOffset(mapPopupOffset);
                    mapPopup.showAtLocation(mAnnotationPoi.getLocation(), true);
                }
            };
            mapView.post(runnable);
        } catch (Exception e) {
            Log.e(LOGTAG, "onAnnotationSelected");
        }
    }

    //fades or restores the monitored parking annotations
    private void showAvailableParkingConnected(boolean isConnected)
    {
        Log.d(LOGTAG, "showAvailableParkingDisconnected() isConnected: " + isConnected);
        // Skipped unless the map is shown and there are monitored parking ids.
        if (mapView != null && mapView.isShown() && setOfMonitoredParkingPoiIds != null && setOfMonitoredParkingPoiIds.size() > 0) {
            Log.d(LOGTAG, "setOfMonitoredParkingPoiIds.size: " + setOfMonitoredParkingPoiIds.size());
            try {
                List<SKAnnotation> annotationList = mapView.getAllAnnotations();
                for (SKAnnotation a : annotationList) {
                    if (setOfMonitoredParkingPoiIds.contains(a.getUniqueID())) {
                        // Each monitored icon is re-added under its id with its existing view. A
                        // missing or empty label becomes a single space.
                        mapView.deleteAnnotation(a.getUniqueID());
                        SKAnnotation replacementAnnotation = new SKAnnotation(a.getUniqueID());
                        replacementAnnotation.setLocation(a.getLocation());
                        replacementAnnotation.setMininumZoomLevel(a.getMininumZoomLevel());
                        SKAnnotationView originalView = a.getAnnotationView();
                        SKAnnotationView replacementView = new SKAnnotationView();
                        RelativeLayout rl = (RelativeLayout) originalView.getView();
                        TextView tv = (TextView) rl.findViewById(R.id.capacity);
                        replacementView.setView(rl);
                        String capacityText = " ";
                        if (tv.getText() != null && !tv.getText().equals(" ") && tv.getText().length() > 0)
                            capacityText = (String) tv.getText();
                        tv.setText(capacityText);
                        ImageView iv = (ImageView) rl.findViewById(R.id.ImageViewOverlays);
                        // Disconnected: the label drops to 60% alpha and the icon is tinted with
                        // #80CCCCCC, grey at alpha 0x80 (128 of 255). Connected: both are
                        // restored.
                        if (!isConnected) {
                            tv.setAlpha(0.6f);
                            iv.setColorFilter(Color.parseColor("#80CCCCCC"));
                        } else {
                            tv.setAlpha(1.0f);
                            iv.setColorFilter(null);
                        }
                        replacementAnnotation.setAnnotationView(replacementView);
                        mapView.addAnnotation(replacementAnnotation, SKAnimationSettings.ANIMATION_NONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d(LOGTAG, "showAvailableParkingConnected() setOfMonitoredParkingPoiIds is null or empty OR mapView not visible.");
        }
    }

    /**
     * Only logs the category and action.
     */
    private void analyticsRecordEventAction(String category, String action)
    {
        Log.d(LOGTAG, "GA - save action (category,action): " + category + ", " + action);
    }

    /**
     * Looks up a POI by id on the thread pool. The task waits for the map and the first centering,
     * then shows the POI.
     */
    public void executeDisplayPOI(String poiId)
    {
        Log.d(LOGTAG, "executeDisplayPOI(): poiId: " + poiId);
        try {
            EQGetPoiAsyncTask task = new EQGetPoiAsyncTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, poiId);
        } catch (Exception e) {
            Log.w(LOGTAG, "executeDisplayPOI() task err: " + e);
        }
        Log.d(LOGTAG, "exiting executeDisplayPOI");
    }

    /**
     * Here geometry sits at the top level of poiJson. A point gives its [lon, lat]; a polygon
     * gives the average of its first ring. The result is also stored in poiCoordinate. Other types
     * or errors return null and leave poiCoordinate unchanged.
     */
    public SKCoordinate getPOICoordinate(JSONObject poiJson)
    {
        System.out.println(poiJson.toString());
        try {
            JSONObject geometry = poiJson.getJSONObject("geometry");
            if (geometry.getString("type").equals("Point")) {
                JSONArray coordinateList = geometry.getJSONArray("coordinates");
                poiCoordinate = new SKCoordinate(coordinateList.getDouble(0), coordinateList.getDouble(1));
                return poiCoordinate;
            }
            if (geometry.getString("type").equals("Polygon")) {
                ArrayList<Point> pointsData = new ArrayList<>();
                JSONArray coordinatesList = geometry.getJSONArray("coordinates");
                for (int j = 0; j < coordinatesList.getJSONArray(0).length(); j++) {
                    JSONArray coordinate = coordinatesList.getJSONArray(0).getJSONArray(j);
                    double lon = coordinate.getDouble(0);
                    double lat = coordinate.getDouble(1);
                    pointsData.add(new Point(lat, lon));
                }
                double[] centerLocation = centroid(pointsData);
                if (centerLocation != null) {
                    poiCoordinate = new SKCoordinate(centerLocation[0], centerLocation[1]);
                    return poiCoordinate;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //reports the navigation destination to the routing server
    private void updateDestinationIntent(double lat, double lon)
    {
        try {
            String routingServer = EQSettings.getInstance().getRoutingBaseUrl();
            EQApiMethods restService = EQRestClient.getClient(routingServer);
            Log.d("MAP", "Routing server for updateDestinationIntent: " + routingServer);
            // Sends the destination as a GeoJSON point string with the device id. Latitude 10.5
            // and longitude 20.25 give {"type":"Point","coordinates":[20.25,10.5]}.
            JSONObject geometry = new JSONObject();
            JSONArray coordinates = new JSONArray();
            coordinates.put(lon);
            coordinates.put(lat);
            geometry.put("type", "Point");
            geometry.put("coordinates", coordinates);
            Call<String> call = restService.updateDestinationIntent(geometry.toString(), EQNotificationService.DeviceId);
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Response<String> response) {
                    Log.i("MAP", "updateDestinationIntent: " + response.code());
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e("MAP", "Fail to updateDestinationIntent");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //clears the navigation destination on the routing server
    private void removeDestinationIntent()
    {
        try {
            String routingServer = EQSettings.getInstance().getRoutingBaseUrl();
            EQApiMethods restService = EQRestClient.getClient(routingServer);
            // Sending an empty geometry string with the device id clears the destination on the
            // server.
            Call<String> call = restService.updateDestinationIntent("", EQNotificationService.DeviceId);
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Response<String> response) {
                    Log.i(LOGTAG, "removeDestinationIntent: " + response.code());
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e(LOGTAG, "Fail to removeDestinationIntent");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the single friend marker, id 9898989, to the "lat" and "lon" in message, or creates it
     * with the small app icon when it is missing.
     */
    public void updateFriendsLocation(String message)
    {
        Log.d(LOGTAG, "UpdateFriendsLocation: " + message);

        JSONObject json;
        double lat;
        double lon;
        final int friend_id = 9898989;

        try {
            json = new JSONObject(message);
            lat = Double.parseDouble(json.getString("lat"));
            lon = Double.parseDouble(json.getString("lon"));

            // When the marker exists it is moved and updated in place, and the method returns.
            if (mapView.getAllAnnotations() != null && !mapView.getAllAnnotations().isEmpty()) {
                for (SKAnnotation ann : mapView.getAllAnnotations()) {
                    if (ann.getUniqueID() == friend_id) {
                        ann.setLocation(new SKCoordinate(lon, lat));
                        mapView.updateAnnotation(ann);
                        return;
                    }
                }
            }

            //not found
            SKAnnotation friendAnnotation = new SKAnnotation(friend_id);
            friendAnnotation.setLocation(new SKCoordinate(lon, lat));
            friendAnnotation.setMininumZoomLevel(5);
            friendAnnotation.setAnnotationType(33);

            SKAnnotationView annotationView = new SKAnnotationView();
            RelativeLayout customView = (RelativeLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.eq_custom_map_overlays, null, false);

            annotationView.setView(customView);
            ImageView imgdata = (ImageView) customView.findViewById(R.id.ImageViewOverlays);
            Bitmap bp = BitmapFactory.decodeResource(baseContext.getResources(), R.drawable.ic_small_icon);
            imgdata.setImageBitmap(bp);
            friendAnnotation.setAnnotationView(annotationView);

            mapView.addAnnotation(friendAnnotation, SKAnimationSettings.ANIMATION_NONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


// -------------------------------------------------------------------------------------------------------------------------------------------
// UI Helper Methods
//--------------------------------------------------------------------------------------------------------------------------------------------

    private SharedPreferences getSharedpreferences()
    {
        // Loaded once and cached in the field; the first call needs an attached activity.
        if(sharedpreferences == null)
            sharedpreferences = getActivity().getSharedPreferences(CustomPOIPREFERENCES, Context.MODE_PRIVATE);

        return sharedpreferences;
    }

    private SharedPreferences.Editor getMapLayerSelectionEditor()
    {
        // Each call returns a new editor, and its changes take effect only when that editor
        // commits or applies.
        if(sharedpreferences == null)
            sharedpreferences = getActivity().getSharedPreferences(CustomPOIPREFERENCES, Context.MODE_PRIVATE);

        return sharedpreferences.edit();
    }
//-----------------------------------------------------------------------------------------------------------------
//
// GLOBAL VARIABLE DECLARATIONS/DEFINITIONS
//
//------------------------------------------------------------------------------------------------------------------

    JSONArray PoiSearchData = new JSONArray();
    //Generic Variables
    public int count = 0;
    /**
     * True from launchNavigation until concludeNavigation. It keeps the route on taps, blocks pin
     * drops, and makes route responses relaunch navigation.
     */
    public boolean mNavigationFlag = false;

    boolean shouldUpdateBearing = true; // FALSE : un-check when rotating
    boolean shouldUpdateZoom = true;    //FALSE : when the user zooms the map

    /**
     * The layers dialog broadcasts FocusChanged once it is up. The spinner then goes and the list
     * and buttons appear.
     */
    private BroadcastReceiver dialogEventsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(LOGTAG, "dialogEventsReceiver: " + intent.toString());
            if(progressDialogMapLayers != null)
                progressDialogMapLayers.dismiss();
            unhideMapOverlayViews();
        }
    };
    private IntentFilter dialogEventsIntentFilter;

    //Data From  POiSearch
    ArrayList<String> mPoiIdList = new ArrayList<String>();
    /**
     * With mPoiIdList, mPoiCategoryList, mPoiDescriptionList and mPoiImagedata, these are parallel
     * lists: one row per server result, indexed by row position. A single placeholder row stands
     * for no results.
     */
    ArrayList<String> mPoiNameList = new ArrayList<String>();
    ArrayList<String> mPoiCategoryList = new ArrayList<String>();
    ArrayList<String> mPoiDescriptionList = new ArrayList<String>();
    String poiIdData = "";

    /**
     * Layers dialog adapter; the OK handler reads its layer list.
     */
    EQCustomListOverlay adaptor;

    //SHARED PREFERENCES
    SharedPreferences sharedpreferences;
    /**
     * Set by the overlay button before the dialog opens. Checkbox changes are staged on it until
     * OK commits or Cancel clears them.
     */
    SharedPreferences.Editor editorSelectedMapLayers;

    ///POI Variables
    private static EQOverlayResponse overlayResponse;
    /**
     * Base64 icon strings, one per layer, in mPoiName order.
     */
    ArrayList<String> mPoiImage;
    ArrayList<String> mLayerColor;
    /**
     * Static, shared by every instance. The index of a layer name here is the index into the other
     * layer lists.
     */
    static ArrayList<String> mPoiName;
    ArrayList<Bitmap> mPoiBitmap;
    /**
     * Set once layer POIs are drawn through the dialog and cleared by a new server search. While
     * it is set, taps remove the annotation with id 1.
     */
    private boolean isOverlayPlot = false;

    //Used to check the CENTER CONSTRAINT
    private boolean centroidFlag = false;

    String mListString = "";
    /**
     * Source of random polygon identifiers.
     */
    Random r = new Random();
    private int countPolygon = 0;
    /**
     * One Base64 icon per server search row, parallel to the other POI lists.
     */
    private ArrayList<String> mPoiImagedata = new ArrayList<>();
    /**
     * Layer index that callers set just before drawAnnotationMapLayers, drawPolygonPOI and
     * plotAnnotationPointOnMap read it.
     */
    int positionofOverlays;
    ArrayList<String> addResults = new ArrayList<>();
    /**
     * SKMaps results matching the rows of addResults.
     */
    private List<SKSearchResult> mListSkSearchResultData;

    /**
     * When set, drawPolygonPOI selects the next icon it draws and clears the flag.
     */
    private boolean drawPOISearch = false;

    //service communication
    boolean mBound;

    EQNotificationService service;

    /**
     * Keeps the service reference and the bound flag that onPause checks before unbinding.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            EQNotificationService.EQServiceBinder b = (EQNotificationService.EQServiceBinder) binder;
            service = b.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };

    /**
     * Handoff lock between openSearchResultsDialog and its UI runnable, which sets the flag.
     */
    final Object searchResultDialogSync = new Object();
    /**
     * Guarded by searchResultDialogSync; the UI runnable sets it and the searching thread waits
     * for it.
     */
    private boolean searchResultsDialogReady;
    /**
     * The latest delayed search, so a new keystroke or Enter can cancel it.
     */
    private ScheduledFuture executeSearchFuture;
    /**
     * Three threads shared by delayed searches and route monitor ticks.
     */
    private ScheduledThreadPoolExecutor stpe = new ScheduledThreadPoolExecutor(3);

    /**
     * Opened once by onSurfaceCreated. Tasks that need mapView await it first.
     */
    CountDownLatch mapViewLatch = new CountDownLatch(1);
    /**
     * Opened by the first centerMap call. EQGetPoiAsyncTask waits for it before centering on a
     * POI.
     */
    CountDownLatch initialCenteringLatch = new CountDownLatch(1);

    /**
     * Restyles the option views so their colours record the selection, then either fetches a route
     * for it or, for the start button, launches navigation.
     */
    public View.OnClickListener navigationTypeButtonClicks = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int blueTextColor;
            final int whiteTextColor;
            // Blue marks an unselected option and white a selected one.
            blueTextColor = Color.parseColor("#313DA1");
            whiteTextColor = Color.parseColor("#ffffff");

            //drive button clicked
            if (v == driveTextView) {
                //change ui layout for drive/parking option
                driveTextView.setBackgroundResource(R.drawable.selected);
                driveTextView.setTextColor(whiteTextColor);
                // Selecting drive restores the driving options and selects direct route by
                // default.
                drivingOptionsRow.setAlpha(1.0f);

                //change ui to make unselect walk option
                walkTextView.setBackgroundResource(R.drawable.unselected);
                walkTextView.setTextColor(blueTextColor);

                //change ui for default drive/parking option
                directRouteTextView.setBackgroundResource(R.drawable.selected);
                directRouteTextView.setTextColor(whiteTextColor);
                bestParkingTextView.setBackgroundResource(R.drawable.unselected);
                bestParkingTextView.setTextColor(blueTextColor);
            }
            else if (v == walkTextView) {
                //change ui for walking route - selected
                walkTextView.setBackgroundResource(R.drawable.selected);
                walkTextView.setTextColor(whiteTextColor);

                //change ui for walking route - secondary parking options not selected
                drivingOptionsRow.setAlpha(.3f);

                //change ui for driving route - not selected
                driveTextView.setBackgroundResource(R.drawable.unselected);
                driveTextView.setTextColor(blueTextColor);

                //deselect parking options
                directRouteTextView.setBackgroundResource(R.drawable.unselected);
                directRouteTextView.setTextColor(blueTextColor);
                bestParkingTextView.setBackgroundResource(R.drawable.unselected);
                bestParkingTextView.setTextColor(blueTextColor);
            }
            else if (v == directRouteTextView) {
                //if drive is selected, change ui for direct route option
                if (driveTextView.getCurrentTextColor() == whiteTextColor) {
                    // Direct route and best parking change only while drive is selected.
                    directRouteTextView.setBackgroundResource(R.drawable.selected);
                    directRouteTextView.setTextColor(whiteTextColor);

                    bestParkingTextView.setBackgroundResource(R.drawable.unselected);
                    bestParkingTextView.setTextColor(blueTextColor);
                }
            }
            else if (v == bestParkingTextView) {
                //if drive is selected, change ui for best parking option
                if (driveTextView.getCurrentTextColor() == whiteTextColor) {
                    bestParkingTextView.setBackgroundResource(R.drawable.selected);
                    bestParkingTextView.setTextColor(whiteTextColor);

                    directRouteTextView.setBackgroundResource(R.drawable.unselected);
                    directRouteTextView.setTextColor(blueTextColor);
                }
            }
            //redraw route unless navigation is being started
            if (v != navigationStartImageView)
                showRoute(getCurrentRouteOption());
            else
            {
                //launch navigation with the selected option
                if (driveTextView.getCurrentTextColor() == whiteTextColor){
                    // The start button reads the colours like getCurrentRouteOption, but checks
                    // walk explicitly; when neither drive nor walk is white, nothing starts.
                    // Navigation follows the route fetched by the last option tap.
                    if (directRouteTextView.getCurrentTextColor() == whiteTextColor) {
                        launchNavigation(routeModes.DRIVE);
                    }
                    else {
                        launchNavigation(routeModes.BESTPARKING);
                    }
                }
                else if (walkTextView.getCurrentTextColor() == whiteTextColor) {
                    launchNavigation(routeModes.WALK);
                }
            }
        }
    };


    public View.OnClickListener startNavigation = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A null mode means the vehicle camera is used and routeMode keeps its last value.
            launchNavigation(null);
        }
    };

    @Override
    public void onAnnotationSelected(SKAnnotation skAnnotation) {
        // poiCoordinate is set before showInfoBar, so the pin and route target this annotation.
        poiCoordinate = skAnnotation.getLocation();

        //identify the poi in unique store of annotations
        int annotationId = skAnnotation.getUniqueID();
        // Follows annotation id to POI id to name and description. An unknown id gives nulls, and
        // the bar shows "Point of Interest".
        String poiId = hashAnnotationIdPoiId.get(annotationId);
        String name = hashPoiIdName.get(poiId);
        String description = hashPoiIdDescription.get(poiId);

        showInfoBar(name, description);
    }




    protected class EQSearchPOIAsyncTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Runs on the thread pool and returns true after the lists are refilled, even with no
         * results. It returns false when the request or parsing throws. Before the layer list has
         * loaded, mPoiName is null and the search reports failure.
         */
        @Override
        protected Boolean doInBackground(String... params)  //searches the EQ server and fills the search result lists
        {
            try {

                final String searchData = params[0];
                EQApiMethods restService = EQRestClient.getClient(EQSettings.getInstance().getApiBaseUrl());
                Call<String> call = restService.getSearchResultPOI(searchData);

                Response<String> response = call.execute();

                //parse object
                isOverlayPlot = false;
                // Cleared in place because eqAdapter holds these lists.
                mPoiIdList.clear();
                mPoiNameList.clear();
                mPoiDescriptionList.clear();
                mPoiImagedata.clear();
                mPoiCategoryList.clear();

                if(response.body().length() > 0) {
                    String eqResponse = response.body();  //EQ Search returns String not Json String
                    JSONArray poiJson = new JSONArray(eqResponse);
                    PoiSearchData =  new JSONArray();

                    // An empty array becomes the placeholder row in all five lists.
                    if(poiJson.length() == 0)
                    {
                        mPoiIdList.add("");
                        mPoiNameList.add("No Results Found");
                        mPoiDescriptionList.add("");
                        mPoiImagedata.add("");
                        mPoiCategoryList.add("");
                    }

                    for(int i = 0; i < poiJson.length(); i++)
                    {
                            JSONObject objData = (JSONObject)poiJson.get(i);
                            String mPoiNameSearch = objData.getJSONObject("value").getJSONObject("properties").getString("name");
                            String mPoiDescription = objData.getJSONObject("value").getJSONObject("properties").getString("description");

                            String mPoiCategory = objData .getJSONObject("value").getJSONObject("properties").getString("category");
                            // A POI whose category is a known layer uses that layer's icon.
                            // Otherwise it uses its own "icon" property, or else the destination
                            // drawable encoded as JPEG Base64, so every row holds a Base64 string.
                            if (mPoiName.contains(mPoiCategory)) {
                                mPoiSearchImageLocation = mPoiName.indexOf(mPoiCategory);
                                mPoiImagedata.add(mPoiImage.get(mPoiSearchImageLocation));
                            } else {
                                String icon = objData.getJSONObject("value").getJSONObject("properties").optString("icon", null);
                                if (icon !=  null)
                                    mPoiImagedata.add(icon);
                                else {

                                    Bitmap bm = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.destination);

                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); // bm is the bitmap object
                                    byte[] b = baos.toByteArray();

                                    String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
                                    mPoiImagedata.add(encodedImage);
                                }
                            }

                            // The five lists grow together, so one row position selects the same
                            // POI in each.
                            mPoiIdList.add(objData.getString("id"));
                            mPoiNameList.add(mPoiNameSearch);
                            mPoiCategoryList.add(mPoiCategory);

                            mPoiDescriptionList.add(mPoiDescription);

                            if (objData.getJSONObject("value").getJSONObject("geometry").getString("type").equals("Point")) {
                                JSONArray coordinateList = objData.getJSONObject("value").getJSONObject("geometry").getJSONArray("coordinates");
                                // A point stores its [lon, lat] at the row's index.
                                PoiSearchData.put(i, coordinateList);
                            }

                            if (objData.getJSONObject("value").getJSONObject("geometry").getString("type").equals("Polygon")) {
                                JSONArray coordinatesList = objData.getJSONObject("value").getJSONObject("geometry").getJSONArray("coordinates");
                                for (int j = 0; j < coordinatesList.length(); j++) {
                                    JSONArray coordinatesData = coordinatesList.getJSONArray(j);
                                    // Each ring is put at the same index, replacing the one
                                    // before, so the stored ring is the last in the list.
                                    PoiSearchData.put(i, coordinatesData);
                                }
                            }
                        }
                }
                else
                {
                    mPoiIdList.add("");
                    mPoiNameList.add("No Results Found");
                    mPoiDescriptionList.add("");
                    mPoiImagedata.add("");
                    mPoiCategoryList.add("");
                }

                return true;

            }
            catch(Exception e)
            {
                Log.e(LOGTAG, e.toString());
                return false;
            }

        }
    } //end async class


    protected class EQGetPoiAsyncTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params)
        {
            try
            {
                // Fetches one POI by id. Its name, description and coordinate are read before any
                // waiting.
                final String poiId = params[0];

                EQApiMethods restService = EQRestClient.getClient(EQSettings.getInstance().getApiBaseUrl());
                Call<String> call = restService.getPOIById(poiId);

                Response<String> response = call.execute();

                //parse object
                if(response.body().length() > 0) {
                    final JSONObject poiJson = new JSONObject(response.body());
                    JSONObject properties = poiJson.getJSONObject("properties");
                    final String poiNameSearch = properties.getString("name");
                    final String poiDescription = properties.getString("description");

                    // Reads the top-level geometry and also sets poiCoordinate for the info bar
                    // and route.
                    final SKCoordinate poiCoord = getPOICoordinate(poiJson);

                    try
                    {
                        mapViewLatch.await();
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    try
                    {
                        // Waits for the first centering, so the POI view set below is not followed
                        // by a recentre on the user.
                        initialCenteringLatch.await();
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    // On the UI thread: show the bar (which also requests a route), stop
                    // following, and centre on the POI.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showInfoBar(poiNameSearch, poiDescription);
                            followerMode = FOLLOWERMODE_NONE;
                            mapView.centerMapOnPosition(poiCoord);
                        }
                    });
                }
                else{
                    Log.w(LOGTAG, "EQGetPoiAsyncTaskpoi: POI not found by id.  " + poiId);
                }
                return true;
            }
            catch(Exception e)
            {
                Log.e(LOGTAG, "EQGetPOIAsyncTask " + e.toString());
                return false;
            }
        }
    } //end async class


    /**
     * Loops only while the socket is marked alive. It checks every 16 s; once 21 s pass without a
     * message, it fades the parking overlays, marks the socket dead and ends after one more sleep.
     * Example: with the last message at 0 s, checks run at 0, 16 and 32 s, and the fade happens at
     * 32 s. It runs on the thread pool, so its loop holds back no execute() task.
     */
    private class MonitorParkingWebSocketAsyncTask extends AsyncTask<String, Integer, String>
    {
        @Override
        protected String doInBackground(String... strings)
        {
            try {
                while (isWebSocketConnectionAlive) {
                    long diffInMs = System.currentTimeMillis() - webSocketLastPingTimeInMills;
                    // 21 seconds times 1000 gives 21,000 ms.
                    long limitInMs = PARKINGWS_DISCONNECTED_AFTER_NO_PING * 1000;
                    Log.d(LOGTAG, "monitorWebSocketConnection() - Time since last ping: " + (diffInMs / 1000));
                    if (diffInMs > limitInMs) {
                        showAvailableParkingConnected(false);
                        isWebSocketConnectionAlive = false;

                        Log.d(LOGTAG, "monitorWebSocketConnection()  - Fade monitored parking overlays. Wait for WS connect.");
                    }

                    //check websocket connection again every 16 seconds
                    Thread.sleep(16 * 1000);
                }
            }
            catch (Exception e) {
                // An interrupt from onPause's cancel(true) arrives here while the task sleeps and
                // ends it.
                Log.e(LOGTAG, "monitorWebSocketConnection() error: " + e);
            }
            return "onPostExecute";
        }
    }

}   //end activity
