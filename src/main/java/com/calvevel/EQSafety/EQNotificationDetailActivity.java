package com.calvevel.EQSafety;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.calvevel.EQSafety.Models.EQNotification;
import com.calvevel.EQSafety.Networking.EQApiResponse;
import com.calvevel.EQSafety.Networking.EQTaskCallback;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

/**
 * Shows a notification stored in the app files directory. It must be started with extras
 * "messageId" and "messageType".
 */
public class EQNotificationDetailActivity extends Activity implements EQTaskCallback {
    private static String LOGTAG = EQNotificationDetailActivity.class.getName();

    public EQNotification notification;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eqnotification_detail);

        // Extract the intent extras (messageId)
        Bundle extra = getIntent().getExtras();
        // getExtras() is dereferenced directly, so starting this activity without extras throws.
        String notificationId = extra.getString("messageId");
        // messageType only has to be present to allow loading.
        String messageType = extra.getString("messageType") != null ? extra.getString("messageType").toLowerCase() : null;

        // Let's retrieve the notification data and populate the fragment
        if (notificationId != null && messageType != null) {
            // Start "busy" dialog
            progressDialog = ProgressDialog.show(this, "", "Loading Notification Details...");

            // Get the notification data
            getNotificationById(notificationId);

            // Create the fragment
            EQNotificationDetailFragment eqNotificationDetailFragment = new EQNotificationDetailFragment(this.notification, this);

            // Instantiate the detail fragment
            EQFragmentUtils.addFragmentToActivity(getFragmentManager(), "NOTIFICATIONS",
                    R.id.container_body, eqNotificationDetailFragment);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including when no notification was loaded.
        EQNotificationService.ack(notification, "read");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls see the new extras. onCreate does not run again, so the shown
        // notification is not reloaded.
        setIntent(intent);
    }

    /**
     * Takes the file named exactly "notif_" + id, so id "1" does not match "notif_12". A read
     * failure moves on to the next file, and the progress dialog is dismissed either way.
     */
    private void getNotificationById(String notificationId) {
        File eqDir = this.getApplicationContext().getFilesDir();
        boolean success = false;

        for (File file : eqDir.listFiles())
        {
            if (file.getName().equals("notif_" + notificationId)) {
                try {
                    notification = new EQNotification(Files.toString(file, Charsets.UTF_8));
                    success = true;
                    progressDialog.dismiss();
                    return;
                } catch (IOException ex) {
                    Log.e(LOGTAG, "IOException from reading in notification file: " + ex.toString());
                }
            }
        }

        if (!success) {
            // Dismiss busy dialog, since we are done here.
            progressDialog.dismiss();
            Toast.makeText(this, "Loading failed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSuccess(EQApiResponse successResponse) {

    }

    @Override
    public void onError(EQApiResponse errorResponse) {

    }

    /**
     * Static, so shared by all instances. Set to 1 on back press and never reset here.
     */
    static int flag=0;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        flag=1;

    }
}
