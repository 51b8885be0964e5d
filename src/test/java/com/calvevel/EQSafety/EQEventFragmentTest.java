/*
 * Drives the event screen of EQMainActivity end to end against the StubServer. It covers a normal
 * load, showing the stored event while the server is down, the retry offer after a failed load,
 * and which screens refetch on the config broadcast. Each test launches through EQAppTestBase and
 * waits for the title. It then changes the server, the EQApp preferences or the fragment stack,
 * and pumps the main looper. Menu item 0 opens another event screen. Tests that stop the server
 * start a new one in finally, so later tests still reach port 18080.
 */
package com.calvevel.EQSafety;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EQEventFragmentTest extends EQAppTestBase {

    /**
     * The title of the served event; tests wait on it to know that a load has finished.
     */
    private static final String TITLE = "Riverbend Summer Fair";

    @Test
    public void theEventScreenShowsTheStandInEvent() throws Exception {
        EQMainActivity main = launch();
        // Waiting on the title is needed because the event arrives after the config, later than
        // launch returns.
        waitFor(() -> TITLE.equals(text(main, R.id.txtEventTitle)), 10000);

        assertEquals("July 11 - 13", text(main, R.id.txtEventDate));
        assertEquals("Riverbend Fairgrounds, 100 Fair Road", text(main, R.id.txtEventLocation));
        assertTrue(text(main, R.id.txtEventInfo).startsWith("Three days of music"));
        assertEquals("Live free spaces are shown on the map's Parking layer.", text(main, R.id.txtEventParking));
        assertNotNull(((ImageView) main.findViewById(R.id.imgEventImage)).getDrawable());
        // no loading dialog is left over the filled screen
        assertNoDialogShowing();
    }

    @Test
    public void aLoadedEventShowsOnTheNextLaunchWhileTheServerIsDown() throws Exception {
        EQMainActivity first = launch();
        waitFor(() -> TITLE.equals(text(first, R.id.txtEventTitle)), 10000);
        // The app is closed and the config reset before the server goes down, so the second launch
        // starts without the first run's config. Its title can then only come from what the first
        // run stored.
        host.stop();
        EQSettings.getInstance().setConfig("{}");
        server.stop();
        try {
            EQMainActivity second = host.launch(null).get();
            // A fixed 500 ms of looper time is used rather than waitFor, because the title must
            // appear with no server reply at all.
            host.runMainLooper(500);
            assertEquals(TITLE, text(second, R.id.txtEventTitle));
        } finally {
            restartServer();
        }
    }

    @Test
    public void aFailedLoadWithoutCacheOffersRetry() throws Exception {
        EQMainActivity main = launch();
        waitFor(() -> TITLE.equals(text(main, R.id.txtEventTitle)), 10000);
        // Clearing the EQApp preferences removes the stored event, so the failing fetch has
        // nothing to fall back to.
        events(main).edit().clear().commit();
        server.stop();
        try {
            shadowOf(main).clickMenuItem(0);
            // The retry prompt is a support AlertDialog, while the loading ProgressDialog is not
            // one, so this instanceof tells the two apart.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000);
        } finally {
            // The server is restarted before the retry is clicked, so the retried fetch reaches a
            // live server.
            restartServer();
        }
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Unable to retrieve event details.",
                ((TextView) retry.findViewById(android.R.id.message)).getText().toString());

        // The positive button starts a new fetch, which now succeeds; the title returns and the
        // dialog is dismissed.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> TITLE.equals(text(main, R.id.txtEventTitle)), 5000);
        assertFalse(retry.isShowing());
    }

    /**
     * The fragment's receiver reaches the location service, which hands it the loaded
     * config; onConfgApiLoaded refetches the event even when the cached one is of the same revision
     * (which alone would get a 304 and keep the cache).
     */
    @Test
    public void theEventScreenOpenedAgainRefetchesThroughTheConfigCallback() throws Exception {
        EQMainActivity main = launch();
        waitFor(() -> TITLE.equals(text(main, R.id.txtEventTitle)), 10000);
        SharedPreferences events = events(main);
        // Rewrites only the title inside the stored event JSON and keeps its revision, so a later
        // change back to TITLE can only come from a new fetch.
        events.edit().putString("event", events.getString("event", null).replace(TITLE, "Cached title")).commit();

        shadowOf(main).clickMenuItem(0);
        // Runs the transaction at once, so the stored title is on screen before any looper time
        // passes.
        main.getFragmentManager().executePendingTransactions();
        assertEquals("Cached title", text(main, R.id.txtEventTitle));
        waitFor(() -> TITLE.equals(text(main, R.id.txtEventTitle)), 3000);
    }

    /** An event screen left for another no longer fetches on the config broadcast. */
    @Test
    public void onlyTheShownEventScreenFetchesOnTheConfigBroadcast() throws Exception {
        EQMainActivity main = launch();
        waitFor(() -> TITLE.equals(text(main, R.id.txtEventTitle)), 10000);
        // A second event screen; the first is kept on the back stack. It loads through the config callback.
        shadowOf(main).clickMenuItem(0);
        // Gives the transaction time to run and the second screen's load time to start. waitFor
        // then holds until no ProgressDialog is showing.
        host.runMainLooper(300);
        waitFor(() -> loading() == 0, 5000);

        // Counts every dialog ever shown, so a new load's ProgressDialog raises the count by
        // exactly one.
        int shown = ShadowDialog.getShownDialogs().size();
        // EQAPIConfigLoaded is sent directly, with no new config load. shown + 1 afterwards means
        // exactly one screen reacted.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("EQAPIConfigLoaded"));
        // Delivers the local broadcast and runs whatever the receivers start.
        shadowOf(Looper.getMainLooper()).idle();
        // one fetch, with its loading dialog
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    /** A load that fails after the app was closed shows nothing and crashes nothing. */
    @Test
    public void aLoadFailingAfterTheAppClosedShowsNoRetry() throws Exception {
        EQMainActivity main = launch();
        waitFor(() -> TITLE.equals(text(main, R.id.txtEventTitle)), 10000);
        events(main).edit().clear().commit();
        server.stop();
        try {
            shadowOf(main).clickMenuItem(0);
            main.getFragmentManager().executePendingTransactions();
            // Closes the app while the fetch against the stopped server is pending. The looper
            // then runs on, so the failure arrives after the activity is gone.
            host.stop();
            host.runMainLooper(1000);
        } finally {
            restartServer();
        }
        // A retry prompt would be an AlertDialog; a latest dialog of another type, or none, shows
        // that no prompt was raised.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    private static long loading() {
        // Only a ProgressDialog that is still showing counts as a load in progress.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog && d.isShowing()).count();
    }

    private static void assertNoDialogShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog.getClass().getName(), dialog.isShowing());
    }

    private static SharedPreferences events(Context context) {
        // The EQApp preferences hold the stored event under the key event, as the cached-title
        // test reads and rewrites it.
        return context.getSharedPreferences("EQApp", Context.MODE_PRIVATE);
    }

    private static String text(EQMainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void restartServer() throws Exception {
        // A new StubServer on the same port and data directory, stored in the shared field so that
        // stopServer stops this one.
        server = new StubServer(18080, new File("stubs/server/data"));
        server.start();
    }
}
