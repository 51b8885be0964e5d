/*
 * Writes notification files straight into the app's files directory under the notif_<id> name,
 * then checks what the list, history and detail screens show and in what order. Order follows
 * server_ts, newest first, and the notifications list is capped at twenty rows. The detail tests
 * start EQNotificationDetailActivity from an intent carrying a message id. They also recreate a
 * host activity to check that EQNotificationDetailFragment rebuilds from its arguments.
 */
package com.calvevel.EQSafety;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.calvevel.EQSafety.Models.EQNotification;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stored notification files in the list, the history and the detail screens.
 */
public class EQNotificationListTest extends EQAppTestBase {

    /**
     * Menu item ids passed to clickMenuItem for the notifications list and the history screen.
     */
    private static final int NAV_NOTIFICATIONS = 3;
    private static final int NAV_NOTIFICATION_HISTORY = 4;

    /**
     * expires is server_ts plus 3600; for example, 1500000000 gives 1500003600. The id is inserted
     * without escaping.
     */
    private static String json(String id, long serverTs) {
        return "{\"messageId\":\"" + id + "\",\"server_ts\":" + serverTs + ",\"messageType\":\"message\",\"priority\":1,"
                + "\"subject\":\"Subject " + id + "\",\"body\":\"Body " + id + "\",\"expires\":" + (serverTs + 3600) + "}";
    }

    /** Stores a notification as EQNotificationService does. */
    private static void store(String id, long serverTs) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notif_" + id);
        Files.write(file.toPath(), json(id, serverTs).getBytes(StandardCharsets.UTF_8));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String messageId(ListView list, int position) {
        return ((EQNotification) list.getAdapter().getItem(position)).getMessageId();
    }

    /** Of 35 stored, the 20 newest show, newest first; a row opens its detail. */
    @Test
    public void notificationsMenuShowsTheTwentyNewestAndOpensARow() throws Exception {
        // Ids n0 to n34 with server_ts rising by one, so n34 is the newest.
        for (int i = 0; i < 35; i++)
            store("n" + i, 1500000000L + i);
        EQMainActivity main = launch();
        shadowOf(main).clickMenuItem(NAV_NOTIFICATIONS);
        host.runMainLooper(100);

        ListView list = main.findViewById(android.R.id.list);
        // Of 35 files only 20 rows show: position 0 is n34 and position 19 is n15.
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("n34", messageId(list, 0));
        assertEquals("n15", messageId(list, 19));

        // Row 1 is n33, whose detail the main activity shows in its own layout.
        shadowOf(list).performItemClick(1);
        host.runMainLooper(100);
        assertEquals("Subject n33", text(main, R.id.txtTitle));
        assertEquals("Body n33", text(main, R.id.txtDescription));
    }

    /** History fills from the files, newest first, and closes its progress dialog; a row opens its detail. */
    @Test
    public void historyListsTheStoredNotificationsAndARowOpensItsDetail() throws Exception {
        // Files are written out of order, so the list order must come from server_ts rather than
        // write order.
        store("h1", 1500000001L);
        store("h3", 1500000003L);
        store("h2", 1500000002L);
        EQMainActivity main = launch();
        shadowOf(main).clickMenuItem(NAV_NOTIFICATION_HISTORY);
        Activity history = host.nextStartedActivity();

        // The loading progress dialog must already be closed once the list is filled.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ListView list = history.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("h3", messageId(list, 0));
        assertEquals("h1", messageId(list, 2));

        shadowOf(list).performItemClick(1);
        Activity detail = host.nextStartedActivity();
        assertEquals("h2", detail.getIntent().getStringExtra("messageId"));
        assertEquals("Subject h2", text(detail, R.id.txtTitle));
    }

    /** Id 1 opens notif_1, never notif_12. */
    @Test
    public void detailActivityOpensTheExactId() throws Exception {
        // Only notif_12 exists, so a request for id "1" must find nothing. The lookup must match
        // the whole file name, not a prefix.
        store("12", 1500000012L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EQNotificationDetailActivity.class)
                .putExtra("messageId", "1").putExtra("messageType", "message");
        assertNull(Robolectric.buildActivity(EQNotificationDetailActivity.class, intent).setup().get().notification);

        // Once notif_1 exists, the same intent finds it.
        store("1", 1500000001L);
        Activity detail = Robolectric.buildActivity(EQNotificationDetailActivity.class, intent).setup().get();
        assertEquals("Subject 1", text(detail, R.id.txtTitle));
    }

    /** The fragment that the system recreates finds its notification in the arguments. */
    @Test
    public void recreatedDetailFragmentShowsItsNotification() throws Exception {
        // A plain Activity hosts the fragment, so only the fragment's own argument handling is
        // exercised.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        EQNotification n = new EQNotification(json("r1", 1500000000L));
        controller.get().getFragmentManager().beginTransaction()
                .add(android.R.id.content, EQNotificationDetailFragment.newInstance(n), "detail").commitNow();

        // recreate destroys and rebuilds the activity. The fragment manager restores the fragment
        // under the same tag, and it must render from the arguments set by newInstance.
        controller.recreate();
        Fragment recreated = controller.get().getFragmentManager().findFragmentByTag("detail");
        assertEquals("Subject r1", ((TextView) recreated.getView().findViewById(R.id.txtTitle)).getText().toString());
    }
}
