/*
 * Tests EQMainActivity's navigation: launching loads the config from the stub server, fills the
 * event screen and starts both services; the menu opens each screen; an "openMap" local broadcast
 * shows the map; an app link shows the friend's request. shown() runs pending fragment
 * transactions before it reads container_main, so each assertion sees the fragment just committed
 * and not the one before it.
 */
package com.calvevel.EQSafety;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EQMainActivityTest extends EQAppTestBase {

    @Test
    public void startLoadsTheConfigAndFillsTheEventScreen() throws Exception {
        EQMainActivity main = launch();
        // The title is filled only after the config arrives asynchronously, so the test waits up
        // to 10 s for non-empty text.
        waitFor(() -> ((TextView) main.findViewById(R.id.txtEventTitle)).getText().length() > 0, 10000);
        assertEquals("Event", main.getSupportActionBar().getTitle());
        assertEquals("Riverbend Summer Fair", ((TextView) main.findViewById(R.id.txtEventTitle)).getText().toString());
        // Launch starts both services, and host records each one under its class name.
        assertTrue(host.services.containsKey(EQLocationService.class.getName()));
        assertTrue(host.services.containsKey(EQNotificationService.class.getName()));
        // The event screen id from the config is stored in the settings.
        assertEquals("EventScreen_Lou1", EQSettings.getInstance().getEventScreenId());
        // "eventDownloaded" carries the event image to the navigation header
        ImageView navImage = main.findViewById(R.id.nav_event_image);
        waitFor(() -> navImage.getDrawable() != null, 5000);
    }

    @Test
    public void theMenuOpensEveryScreen() throws Exception {
        EQMainActivity main = launch();
        String[] names = main.getResources().getStringArray(R.array.nav_items);
        Class<?>[] screens = {EQEventFragment.class, EQMapFragment.class, EQScheduleListFragment.class,
                EQNotificationListFragment.class, null, EQFindMyFriendFragment.class, EQSettingFragment.class};
        for (int i = 0; i < names.length; i++) {
            shadowOf(main).clickMenuItem(i);
            host.runMainLooper(200);
            if (screens[i] == null) {
                // That item's intent is read from the application's shadow, and the loop skips the
                // fragment and title checks for it.
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                assertEquals(EQNotificationListActivity.class.getName(), started.getComponent().getClassName());
                continue;
            }
            // names[i] is the assertion message, so a failure names the menu item.
            assertEquals(names[i], screens[i], shown(main).getClass());
            // The map names itself "MAP"; each screen after it shows its own name in the action bar.
            assertEquals(i == 1 ? "MAP" : names[i], main.getSupportActionBar().getTitle());
        }
    }

    @Test
    public void openMapWithACoordinateOpensTheMapThere() throws Exception {
        EQMainActivity main = launch();
        // The coordinate array is in [lon, lat] order, which the assertions below unpack.
        Intent openMap = new Intent("openMap").putExtra("coordinate", new double[]{-88.15, 41.58});
        LocalBroadcastManager.getInstance(main).sendBroadcast(openMap);
        host.runMainLooper(200);

        Fragment map = shown(main);
        assertEquals(EQMapFragment.class, map.getClass());
        // the broadcast carries [lon, lat]
        assertEquals(41.58, map.getArguments().getDouble("lat"), 0);
        assertEquals(-88.15, map.getArguments().getDouble("lon"), 0);
    }

    @Test
    public void anAppLinkShowsTheFriendsRequest() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://fmf.app.example/?deviceId=friend42"));
        EQMainActivity main = host.launch(link).get();
        // The looper runs so the fragment for the link is committed before it is checked.
        host.runMainLooper(200);

        assertEquals(EQFindMyFriendFragment.class, shown(main).getClass());
        assertEquals(View.VISIBLE, main.findViewById(R.id.share_location_msg_layout).getVisibility());
        // While a request is shown, the request layout replaces the create-link layout.
        assertEquals(View.GONE, main.findViewById(R.id.create_app_link_layout).getVisibility());
    }

    private static Fragment shown(EQMainActivity main) {
        main.getFragmentManager().executePendingTransactions();
        return main.getFragmentManager().findFragmentById(R.id.container_main);
    }
}
