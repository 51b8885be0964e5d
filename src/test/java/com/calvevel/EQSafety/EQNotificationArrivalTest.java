/*
 * Pushes notifications to the running app end to end. Each test launches the app and sends a JSON
 * notification through the test server. It then waits for the app to write notif_<id> in its files
 * directory and open an EQMessageDialog. Finally it checks the acks and the read or received times
 * that the server recorded. Server records are counted before and after each action, so assertions
 * expect growth by exactly one rather than a fixed total. Reflection reaches into the map fragment
 * for its marker list.
 */
package com.calvevel.EQSafety;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.calvevel.EQSafety.Models.EQNotification;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Notifications pushed through the server stand-in to the running app.
 */
public class EQNotificationArrivalTest extends EQAppTestBase {

    /**
     * Builds the notification JSON by concatenation, with no escaping, so ids must not contain
     * quotes. The coordinates field is appended only when it is non-null; for example,
     * "[-88.2,40.1]" adds ,"coordinates":[-88.2,40.1].
     */
    private static String notification(String id, String type, String coordinates) {
        return "{\"messageId\":\"" + id + "\",\"messageType\":\"" + type + "\",\"priority\":1,\"subject\":\"Subject "
                + id + "\",\"body\":\"Body " + id + "\"" + (coordinates == null ? "" : ",\"coordinates\":" + coordinates) + "}";
    }

    /**
     * Path where the app keeps a notification. push treats its existence as proof that the app
     * stored the notification.
     */
    private static File stored(String id) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "notif_" + id);
    }

    /**
     * An ack counts only when id, status and the test device id all match, so an ack for another
     * device or status is ignored.
     */
    private static long acks(String id, String status) {
        return server.getAcks().stream().filter(a -> a.get("messageId").getAsString().equals(id)
                && a.get("status").getAsString().equals(status)
                && a.get("deviceId").getAsString().equals(EQHost.DEVICE_ID)).count();
    }

    /**
     * Counts the read/received reports that carry the given key, such as "receivedTime" or
     * "readTime". Tests take this count before an action and wait for it to rise by one.
     */
    private static long times(String key) {
        return server.getReadReceived().stream().filter(t -> t.has(key)).count();
    }

    /** Pushes (held by the stand-in until the socket connects) and waits until the app stored it. */
    private EQMessageDialog push(String json, String id) throws Exception {
        server.pushNotification(EQHost.DEVICE_ID, json);
        // Waits first for the stored file (up to 10 s), then for a started activity (up to 5 s).
        // The cast fails if that activity is not an EQMessageDialog.
        waitFor(() -> stored(id).exists(), 10000);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000);
        return (EQMessageDialog) host.nextStartedActivity();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void pushedNotificationIsStoredAcknowledgedShownAndDismissed() throws Exception {
        launch();
        // Counts taken before the push, so the later waits expect exactly one more of each report.
        long received = times("receivedTime"), read = times("readTime");
        EQMessageDialog dialog = push(notification("arr1", "message", null), "arr1");

        JSONObject file = new JSONObject(new String(Files.readAllBytes(stored("arr1").toPath()), StandardCharsets.UTF_8));
        assertEquals("Subject arr1", file.getString("subject"));
        // Waits until there is exactly one received ack, so a duplicate ack would make this wait
        // time out.
        waitFor(() -> acks("arr1", "received") == 1, 5000);
        assertEquals("Subject arr1", text(dialog, R.id.txtTitle));
        assertEquals("Body arr1", text(dialog, R.id.txtMessage));
        waitFor(() -> times("receivedTime") == received + 1, 5000);

        // Dismiss must both send a read time and finish the dialog.
        dialog.findViewById(R.id.btnDismiss).performClick();
        waitFor(() -> times("readTime") == read + 1, 5000);
        waitFor(dialog::isFinishing, 5000);
    }

    /** Title in the type's colour; message and emergency say Details, route its own label. */
    @Test
    public void dialogTakesItsTypesColourAndButtonLabels() throws Exception {
        launch();
        // Parallel arrays indexed by i: the type, its colour resource and the expected label of
        // the btnCancel button.
        String[] types = {"emergency", "message", "route", "parking"};
        int[] colours = {R.color.emergency, R.color.message, R.color.route, R.color.parking};
        String[] details = {"Details", "Details", "Reoute", "Details"};
        for (int i = 0; i < types.length; i++) {
            EQMessageDialog dialog = push(notification("type" + i, types[i], null), "type" + i);
            // The title background must be the resolved colour of the type's resource. The type
            // string serves as the assertion message.
            assertEquals(types[i], dialog.getResources().getColor(colours[i]),
                    ((ColorDrawable) dialog.findViewById(R.id.txtTitle).getBackground()).getColor());
            assertEquals(types[i], details[i], text(dialog, R.id.btnCancel));
            assertEquals(types[i], "Dismiss", text(dialog, R.id.btnDismiss));
        }
    }

    @Test
    public void detailsOpensTheDetailWithItsMarkerAndNavigatesToSafety() throws Exception {
        EQMainActivity main = launch();
        // The map, shown first, puts its own title on the action bar.
        shadowOf(main).clickMenuItem(1);
        // Coordinates are sent as [longitude, latitude], as the marker check below confirms.
        EQMessageDialog dialog = push(notification("arr2", "emergency", "[-88.2,40.1]"), "arr2");
        // The dialog's service field must be set before Details is pressed.
        waitFor(() -> dialog.service != null, 5000);

        // Details (btnCancel) starts the detail activity with the message id and sends a read ack.
        // The main activity swaps in EQNotificationDetailFragment, whose subject replaces the
        // map's action-bar title.
        dialog.findViewById(R.id.btnCancel).performClick();
        Activity detail = host.nextStartedActivity();
        assertEquals("arr2", detail.getIntent().getStringExtra("messageId"));
        assertEquals("Subject arr2", text(detail, R.id.txtTitle));
        waitFor(() -> acks("arr2", "read") == 1, 5000);
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.container_main) instanceof EQNotificationDetailFragment, 5000);
        assertEquals("Subject arr2", text(main, R.id.txtTitle));
        assertEquals("Subject arr2", main.getSupportActionBar().getTitle());

        MapFragment map = (MapFragment) detail.getFragmentManager().findFragmentById(R.id.googleMap_container);
        waitFor(() -> markers(map).size() == 1, 5000);
        // The first marker's position is read by reflection. The pushed [-88.2,40.1] must come out
        // as latitude 40.1 and longitude -88.2.
        LatLng marker = (LatLng) field(markers(map).get(0), "position");
        assertEquals(40.1, marker.latitude, 0);
        assertEquals(-88.2, marker.longitude, 0);

        // A one-element array lets the anonymous receiver hand the received coordinate back to the
        // test.
        double[][] opened = new double[1][];
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                opened[0] = intent.getDoubleArrayExtra("coordinate");
            }
        }, new IntentFilter("openMap"));
        // Navigate-to-safety must broadcast "openMap" with the coordinate in its stored [lon, lat]
        // order and then finish the detail activity.
        detail.findViewById(R.id.nav_to_safety_button).performClick();
        waitFor(() -> opened[0] != null, 5000);
        assertArrayEquals(new double[]{-88.2, 40.1}, opened[0], 0);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void ackSendsReadForANotificationAndNothingForNone() throws Exception {
        launch();
        push(notification("arr3", "message", null), "arr3");
        waitFor(() -> acks("arr3", "received") == 1, 5000);
        int before = server.getAcks().size();

        // ack with null must send nothing, so only the second call may add to the server's acks,
        // raising the size by exactly one.
        EQNotificationService.ack(null, "read");
        EQNotificationService.ack(new EQNotification(new String(Files.readAllBytes(stored("arr3").toPath()), StandardCharsets.UTF_8)), "read");
        waitFor(() -> acks("arr3", "read") == 1, 5000);
        assertEquals(before + 1, server.getAcks().size());
    }

    @SuppressWarnings("unchecked")
    private static List<Object> markers(MapFragment map) {
        try {
            return (List<Object>) field(field(map, "googleMap"), "markers");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Looks only at fields declared on the object's own class; an inherited field throws
     * NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
