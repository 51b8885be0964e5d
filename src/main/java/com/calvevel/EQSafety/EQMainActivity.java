/*
 * Hosts every screen in container_main and connects them to the location and notification
 * services. onCreate starts both services, each given a receiver that was set up with this
 * activity, and registers the local "openMap" and "eventDownloaded" receivers. onStart binds the
 * services and onStop unbinds them, so the running instances can be passed to the find-my-friend
 * screen. Menu choices, broadcasts and app links all end in showFragment, which titles the action
 * bar by index into nav_items. The NAV_ constants must therefore follow that array's order.
 * mapFragment and findMyFriendFragment are kept so that later broadcasts and service callbacks
 * reach the screens already created.
 */
package com.calvevel.EQSafety;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.calvevel.EQSafety.APIConfigModels.EQConfigAPIResponse;
import com.calvevel.EQSafety.Models.EQNotification;
import com.calvevel.EQSafety.Models.EQRouteInfo;
import com.calvevel.EQSafety.Models.UserNotification;
import com.calvevel.EQSafety.Models.UserNotifications;
import com.calvevel.EQSafety.Networking.EQError;

/**
 * The app's start. The event screen comes first; the action bar's menu, built from the string-array
 * nav_items, moves between the screens, each shown in container_main. It starts the location and
 * notification services with its two receivers, binds both for find my friend, and opens the map on
 * "openMap" broadcasts. Opened from a find-my-friend app link (http://fmf.app.example/?deviceId=X),
 * it shows that friend's request.
 */
public class EQMainActivity extends AppCompatActivity implements EQLocationService.CallBack, EQNotificationService.CallBack {

    private static final String LOGTAG = EQMainActivity.class.getSimpleName();

    // Menu item ids are the positions in nav_items.
    private static final int NAV_EVENT = 0;
    private static final int NAV_MAP = 1;
    private static final int NAV_SCHEDULE = 2;
    private static final int NAV_NOTIFICATIONS = 3;
    private static final int NAV_NOTIFICATION_HISTORY = 4;
    private static final int NAV_FIND_MY_FRIEND = 5;
    private static final int NAV_SETTINGS = 6;

    /**
     * Both receivers go to the services as "internalReceiver"; notificationReceiver is also handed
     * to every map fragment created here.
     */
    private EQLocationReceiver locationReceiver;
    private EQNotificationReceiver notificationReceiver;
    /**
     * Null until the matching connection comes up. Neither onStop nor onServiceDisconnected clears
     * it, so it keeps the last instance.
     */
    private EQLocationService locationService;
    private EQNotificationService notificationService;
    /**
     * Last map created through showMap; it may since have been covered by another screen, hence
     * the isVisible checks before use.
     */
    private EQMapFragment mapFragment;
    /**
     * Null until find my friend is first shown, then reused by the menu so a running share keeps
     * its state.
     */
    private EQFindMyFriendFragment findMyFriendFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        locationReceiver = new EQLocationReceiver();
        locationReceiver.setReceiver(this);
        notificationReceiver = new EQNotificationReceiver();
        notificationReceiver.setReceiver(this);
        // The services are started, not only bound, so they keep running after onStop unbinds
        // them.
        startService(new Intent(this, EQLocationService.class).putExtra("internalReceiver", locationReceiver));
        startService(new Intent(this, EQNotificationService.class).putExtra("internalReceiver", notificationReceiver));

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // Registered for the activity's whole life, unlike the bindings, so broadcasts that arrive
        // while the activity is stopped are still handled.
        lbm.registerReceiver(openMapReceiver, new IntentFilter("openMap"));
        lbm.registerReceiver(eventDownloadedReceiver, new IntentFilter("eventDownloaded"));

        // On re-creation the fragment manager restores the screen that was shown, so nothing is
        // added again and the app link is not acted on a second time; mapFragment and
        // findMyFriendFragment start out null in that case.
        if (savedInstanceState == null) {
            Uri appLink = getIntent().getData();
            // Example: a link ending in ?deviceId=abc calls showFindMyFriend("abc"); a link
            // without deviceId, or no link at all, shows the event screen.
            if (appLink != null && appLink.getQueryParameter("deviceId") != null)
                showFindMyFriend(appLink.getQueryParameter("deviceId"));
            else
                showFragment(NAV_EVENT, new EQEventFragment());
        }
    }

    /**
     * Binding happens here and not in onCreate so the services started there exist by the time the
     * connections are made.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE also creates the service if it has stopped in the meantime.
        bindService(new Intent(this, EQLocationService.class), locationConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, EQNotificationService.class), notificationConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // Pairs with the bindService calls in onStart; the services were started, so they go on
        // running unbound.
        unbindService(locationConnection);
        unbindService(notificationConnection);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // Pairs with the registrations in onCreate.
        lbm.unregisterReceiver(openMapReceiver);
        lbm.unregisterReceiver(eventDownloadedReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each item's id and order are its index in the array, which is what onOptionsItemSelected
        // switches on; entries past index 6 fall to the default branch.
        String[] navItems = getResources().getStringArray(R.array.nav_items);
        for (int i = 0; i < navItems.length; i++)
            menu.add(Menu.NONE, i, i, navItems[i]);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case NAV_EVENT:
                showFragment(NAV_EVENT, new EQEventFragment());
                return true;
            case NAV_MAP:
                // A new map fragment every time; showMap records it in mapFragment.
                showMap(EQMapFragment.newInstance(R.id.container_main, notificationReceiver));
                return true;
            case NAV_SCHEDULE:
                showFragment(NAV_SCHEDULE, new EQScheduleListFragment());
                return true;
            case NAV_NOTIFICATIONS:
                showFragment(NAV_NOTIFICATIONS, EQNotificationListFragment.newInstance(R.id.container_main));
                return true;
            case NAV_NOTIFICATION_HISTORY:
                // History opens in its own activity instead of replacing container_main.
                startActivity(new Intent(this, EQNotificationListActivity.class));
                return true;
            case NAV_FIND_MY_FRIEND:
                // A null friendId reuses the kept fragment if there is one.
                showFindMyFriend(null);
                return true;
            case NAV_SETTINGS:
                showFragment(NAV_SETTINGS, new EQSettingFragment());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Replaces the container's content, named and titled after the nav_items entry at position.
     */
    private void showFragment(int position, Fragment fragment) {
        // position must be a valid index into nav_items; the same string is passed to
        // addFragmentToActivity as the fragment's name.
        String name = getResources().getStringArray(R.array.nav_items)[position];
        getSupportActionBar().setTitle(name);
        EQFragmentUtils.addFragmentToActivity(getFragmentManager(), name, R.id.container_main, fragment);
    }

    private void showMap(EQMapFragment map) {
        // Recorded before showing so that openMapReceiver and onFriendLocationReceived can reach
        // the new map.
        mapFragment = map;
        showFragment(NAV_MAP, map);
    }

    /**
     * A friendId from an app link shows that friend's request; the menu shows the fragment kept
     * from before, so a running share can be stopped. The services are handed on now if bound,
     * otherwise when their connections come up.
     */
    private void showFindMyFriend(String friendId) {
        // Example: choosing the menu item twice shows the same fragment, while an app link always
        // builds a new one that replaces the kept one.
        if (findMyFriendFragment == null || friendId != null) {
            findMyFriendFragment = new EQFindMyFriendFragment();
            findMyFriendFragment.setFriendId(friendId);
        }
        findMyFriendFragment.setLocationService(locationService);
        findMyFriendFragment.setNotificationService(notificationService);
        showFragment(NAV_FIND_MY_FRIEND, findMyFriendFragment);
    }

    private ServiceConnection locationConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to EQLocationService.EQServiceBinder, so that service must return
            // this type from onBind.
            locationService = ((EQLocationService.EQServiceBinder) binder).getService();
            if (findMyFriendFragment != null)
                findMyFriendFragment.setLocationService(locationService);
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only logged; locationService still refers to the old instance.
            Log.i(LOGTAG, "onServiceDisconnected: " + className.toString());
        }
    };

    private ServiceConnection notificationConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            notificationService = ((EQNotificationService.EQServiceBinder) binder).getService();
            if (findMyFriendFragment != null)
                findMyFriendFragment.setNotificationService(notificationService);
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.i(LOGTAG, "onServiceDisconnected: " + className.toString());
        }
    };

    /**
     * "coordinate" ([lon, lat]) opens a new map with a pin there. "poiId" shows that POI on the
     * shown map, or on a new one; executeDisplayPOI waits until the map's surface is ready.
     */
    private BroadcastReceiver openMapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When both extras are present, coordinate wins and poiId is ignored.
            double[] coordinate = intent.getDoubleArrayExtra("coordinate");
            String poiId = intent.getStringExtra("poiId");
            if (coordinate != null) {
                // The pair is passed swapped: [13.4, 52.5] becomes newInstance(52.5, 13.4, ...).
                showMap(EQMapFragment.newInstance(coordinate[1], coordinate[0], notificationReceiver));
            } else if (poiId != null) {
                // A map that exists but sits behind another screen is replaced, so the POI always
                // lands on a visible map.
                if (mapFragment == null || !mapFragment.isVisible())
                    showMap(EQMapFragment.newInstance(R.id.container_main, notificationReceiver));
                // Non-null here, because showMap just above sets mapFragment whenever it was null.
                mapFragment.executeDisplayPOI(poiId);
            }
        }
    };

    /**
     * "eventImage" holds the event image as PNG bytes.
     */
    private BroadcastReceiver eventDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra leaves the current image as it is.
            byte[] image = intent.getByteArrayExtra("eventImage");
            if (image != null) {
                // Looked up in the activity's view hierarchy each time, not in a fragment's view.
                ImageView navEventImage = (ImageView) findViewById(R.id.nav_event_image);
                // decodeByteArray returns null for bytes it cannot decode, and that clears the
                // image view.
                navEventImage.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
            }
        }
    };

    @Override
    public void onFriendLocationReceived(String message) {
        // Friend positions that arrive while no map is visible are dropped, not queued.
        if (mapFragment != null && mapFragment.isVisible())
            mapFragment.updateFriendsLocation(message);
    }

    /**
     * A notification whose detail was asked for (Details in the pop-up) opens the detail screen.
     * Arriving notifications are shown by the service itself.
     */
    @Override
    public void onNotificationReceived(int resultCode, EQNotification eqNotification) {
        // NOTIFICATION_RECEIVED and any other code are ignored here.
        if (resultCode == EQNotificationService.NOTIFICATION_DETAIL) {
            getSupportActionBar().setTitle(eqNotification.getSubject());
            // Shown directly rather than through showFragment, because its title is the
            // notification subject and not a nav_items entry.
            EQFragmentUtils.addFragmentToActivity(getFragmentManager(), "EQNotificationDetailFragment",
                    R.id.container_main, EQNotificationDetailFragment.newInstance(eqNotification));
        }
    }

    @Override
    public void onDestinationReached(String isDestinationReached) {
        // Compared with the string "true"; any other value, null included, shows nothing.
        if ("true".equals(isDestinationReached))
            Toast.makeText(this, "You have reached your destination", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConfgApiLoaded(EQConfigAPIResponse apiConfig) {
        // Only logged; the event screen id is not applied here.
        Log.d(LOGTAG, "onConfgApiLoaded: eventScreen " + apiConfig.getEventScreen());
    }

    @Override
    public void onError(EQError error) {
        Log.e(LOGTAG, "onError: " + error);
    }

    /**
     * These remaining callbacks are accepted but change nothing in this activity.
     */
    @Override
    public void onNotificationListReceived(UserNotifications userNotifications) {

    }

    @Override
    public void onNotificationDetailReceived(UserNotification userNotification) {

    }

    @Override
    public void onRouteCalculation(EQRouteInfo eqRouteInfo) {

    }

    @Override
    public void onSearchIconVisibilty(String isSearchiocnVisible) {

    }

    @Override
    public void onSingleTapDismissEvent(String isSingletap) {

    }
}
