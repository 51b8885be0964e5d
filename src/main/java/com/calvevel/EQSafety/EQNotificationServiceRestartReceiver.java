/*
 * Restarts EQNotificationService when it receives a broadcast, copying the incoming
 * "internalReceiver" extra into the service intent so the service reports to the same result
 * receiver as before.
 */
package com.calvevel.EQSafety;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

public class EQNotificationServiceRestartReceiver extends BroadcastReceiver {

    private static String LOGTAG = EQNotificationServiceRestartReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOGTAG, "onReceive called");
        Intent serviceIntent = new Intent(context.getApplicationContext(), EQNotificationService.class);
        // If the broadcast has no such extra, null is put under the key.
        serviceIntent.putExtra("internalReceiver",
                (Parcelable)intent.getParcelableExtra("internalReceiver"));
        context.startService(serviceIntent);
    }
}
