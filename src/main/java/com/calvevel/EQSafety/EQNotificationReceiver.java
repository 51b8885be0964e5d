/*
 * Receives result Bundles and forwards each recognized key to the CallBack set through
 * setReceiver. Results are handled on the Handler created in the constructor. Each key is checked
 * on its own, so one Bundle carrying several keys triggers several callbacks, in this fixed order:
 * routeinfo, destinationreached, notification, notificationlist, notificationdetail, apiconfig,
 * error. Results that arrive while no callback is set are dropped.
 */
package com.calvevel.EQSafety;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.calvevel.EQSafety.APIConfigModels.EQConfigAPIResponse;
import com.calvevel.EQSafety.Models.EQNotification;
import com.calvevel.EQSafety.Models.EQRouteInfo;
import com.calvevel.EQSafety.Models.UserNotification;
import com.calvevel.EQSafety.Models.UserNotifications;
import com.calvevel.EQSafety.Networking.EQError;

import org.json.JSONException;
import org.json.JSONObject;

public class EQNotificationReceiver extends ResultReceiver {

    private static final String LOGTAG = EQNotificationReceiver.class.getSimpleName();

    private EQNotificationService.CallBack mcallBack;

    public EQNotificationReceiver() {
        // new Handler() binds to the constructing thread's Looper. Results are delivered on that
        // thread, and building this on a thread without a Looper throws.
        super(new Handler());
    }

    /**
     * Passing null stops delivery, and later results are ignored.
     */
    public void setReceiver(EQNotificationService.CallBack callBack) {
        mcallBack = callBack;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {

        if (mcallBack != null) {

            if (resultData.containsKey("routeinfo")) {
                EQRouteInfo eqRouteInfo = resultData.getParcelable("routeinfo");
                mcallBack.onRouteCalculation(eqRouteInfo);
            }
            if (resultData.containsKey("destinationreached")) {
                String isDestinationReached = resultData.getString("destinationreached");
                mcallBack.onDestinationReached(isDestinationReached);
            }
            if (resultData.containsKey("notification")) {
                EQNotification eqNotification = resultData.getParcelable("notification");
                // Only the notification callback receives resultCode.
                mcallBack.onNotificationReceived(resultCode,eqNotification);
            }
            if (resultData.containsKey("notificationlist"))
            {
                UserNotifications userNotifications = resultData.getParcelable("notificationlist");
                mcallBack.onNotificationListReceived(userNotifications);
            }
            if(resultData.containsKey("notificationdetail"))
            {
                UserNotification userNotification = resultData.getParcelable("notificationdetail");
                mcallBack.onNotificationDetailReceived(userNotification);
            }
            if(resultData.containsKey("apiconfig")){

                // The "apiconfig" value is a JSON string read for two string fields, skmapsApi and
                // eventScreen.
                String apiConfigResponce = resultData.getString("apiconfig");
                String mSkmapKey = null;
                String meventScreen = null;

                // A parse failure or a missing key is printed, and any field not yet read stays
                // null. For example, JSON with skmapsApi but no eventScreen yields a set map key
                // and a null event screen. The callback still fires either way.
                try {
                    JSONObject mApiResponseObject = new JSONObject(apiConfigResponce);
                     mSkmapKey = mApiResponseObject.getString("skmapsApi");
                     meventScreen = mApiResponseObject.getString("eventScreen");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                EQConfigAPIResponse apiConfig = new EQConfigAPIResponse();
                apiConfig.setSkmapsApi(mSkmapKey);
                apiConfig.setEventScreen(meventScreen);
                mcallBack.onConfgApiLoaded(apiConfig);
            }

            // Error is checked last, so in a mixed Bundle it arrives after every other callback.
            if(resultData.containsKey("error")) {
                EQError error = resultData.getParcelable("error");
                mcallBack.onError(error);
            }
        }
    }
}
