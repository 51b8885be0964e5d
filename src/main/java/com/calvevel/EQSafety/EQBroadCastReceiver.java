/*
 * Reacts to system broadcasts: the low and okay battery actions record "LOW" or "OK" in
 * EQSettings, and boot completion calls start(context) on the notification and location services.
 */
package com.calvevel.EQSafety;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EQBroadCastReceiver extends BroadcastReceiver {
    EQNotificationService service = new EQNotificationService();
    EQLocationService locationService = new EQLocationService();
    @Override
    public void onReceive(Context context, Intent intent) {

        // Actions are compared against literal strings, so an intent without an action matches
        // none of them.
        if("android.intent.action.BATTERY_LOW".equals(intent.getAction())){
            EQSettings.getInstance().setBatteryStatus("LOW");
        }
        if("android.intent.action.BATTERY_OKAY".equals(intent.getAction())){
            EQSettings.getInstance().setBatteryStatus("OK");
        }
        if("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())){
            service.start(context);
            locationService.start(context);
        }
    }
}
