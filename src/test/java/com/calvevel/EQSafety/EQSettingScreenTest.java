/*
 * Robolectric tests of the settings screen, opened through menu item 6 after EQAppTestBase's
 * launch. One test makes the share-my-location choice in its dialog and checks that EQSettings
 * reads it back after the host is stopped and relaunched; the other checks the chooser that the
 * send-logs button starts, down to the mail intent and its attached log file.
 */
package com.calvevel.EQSafety;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EQSettingScreenTest extends EQAppTestBase {

    private static final int NAV_SETTINGS = 6;

    @Test
    public void theShareChoiceIsMadeInADialogAndSurvivesARestart() throws Exception {
        EQMainActivity main = launch();
        shadowOf(main).clickMenuItem(NAV_SETTINGS);
        main.getFragmentManager().executePendingTransactions();
        // A tap before the location service is connected does nothing
        main.findViewById(R.id.btnShareMyLocation).performClick();
        // The 200 ms of looper gives the location service time to connect, so the second tap below
        // opens the dialog.
        host.runMainLooper(200);
        main.findViewById(R.id.btnShareMyLocation).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Always", shadowOf(choice).getItems()[0].toString());

        shadowOf(choice).clickOnItem(0);
        assertEquals(EQLocationService.ShareMyLocation.ALWAYS, EQSettings.getInstance().getShareMyLocation());
        assertFalse(choice.isShowing());

        // a restart: the choice in memory is gone; the new service's EQSettings.init reads it back
        host.stop();
        // Nulling the in-memory value means the assert below can only pass if the relaunch
        // restores ALWAYS from storage; left set, the singleton would still hold it.
        ReflectionHelpers.setField(EQSettings.getInstance(), "shareMyLocation", null);
        host.launch(null);
        assertEquals(EQLocationService.ShareMyLocation.ALWAYS, EQSettings.getInstance().getShareMyLocation());
    }

    @Test
    public void sendLogsOffersTheLogFileByMail() throws Exception {
        EQMainActivity main = openSettings();
        main.findViewById(R.id.btnSendLogs).performClick();

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the mail intent in EXTRA_INTENT; the log file rides on that inner
        // intent, not on the chooser.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@mailhost.example", mail.getData().getSchemeSpecificPart());
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file name is the assert's message, so a failure shows the name actually sent.
        assertTrue(log.getLastPathSegment(), log.getLastPathSegment().startsWith("logcat_" + EQHost.DEVICE_ID + "_"));
    }

    private EQMainActivity openSettings() throws Exception {
        EQMainActivity main = launch();
        shadowOf(main).clickMenuItem(NAV_SETTINGS);
        host.runMainLooper(200);
        return main;
    }
}
