/*
 * Restarts a background service from an alarm when that service is not found running. The intent's
 * "service" extra names the target. onReceive scans the running services through ActivityManager
 * for that service's class and counts a match with a nonzero pid as running. It starts the service
 * only when no such match exists.
 */
package com.calvevel.EQSafety;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EQServicesAlarmReceiver extends BroadcastReceiver {

	private static String LOGTAG = EQServicesAlarmReceiver.class.getName();


	public EQServicesAlarmReceiver() {
	}

    @Override
	public void onReceive(Context context, Intent intent) {
		// Only "EQLocationService" and "EQNotificationService" are recognised; any other value is
		// logged and starts nothing.
		String serviceToRestart = intent.getStringExtra("service");

		Log.d(LOGTAG, "Checking to see if " + serviceToRestart + " is running...");
		boolean locationService = serviceToRestart.equals("EQLocationService");
		boolean notificationService = serviceToRestart.equals("EQNotificationService");
		boolean serviceRunning = false;

		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		   if (locationService) {
		       if (!EQLocationService.class.getName().equals(service.service.getClassName())) {
		           continue;
		       }
		       // A pid of 0 means the service record exists without a hosting process, so it is
		       // treated as not running and gets restarted.
		       if (service.pid != 0) {
		    	   serviceRunning = true;
		       }
		       break;
		   } else if (notificationService && EQNotificationService.class.getName().equals(service.service.getClassName())) {
		       if (service.pid != 0) {
		    	   serviceRunning = true;
		       }
		       break;
		   }
		}

		if (serviceRunning == false) {
			Log.d(LOGTAG, serviceToRestart + " restart required");
			Intent serviceIntent = null;
			if (locationService == true) {
				serviceIntent = new Intent(context.getApplicationContext(), EQLocationService.class);
			} else if (notificationService == true) {
				serviceIntent = new Intent(context.getApplicationContext(), EQNotificationService.class);
			}

			if (serviceIntent != null) {
				// Starting a service that is already running just delivers another start; here it
				// runs only after the scan found no live process.
				context.startService(serviceIntent);		
			}
		}
		else {
			Log.d(LOGTAG, "Service already running; restart not required.");
		}

	}
}
