/*
 * Unpacks each result Bundle sent by the background services and calls the matching method on the
 * registered CallBack. Each known key is tested on its own, so a bundle holding several keys fires
 * several callbacks, in the fixed order of the code. When no callback is registered, every result
 * is dropped.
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

// Passes results from background services to the registered callback, keyed by the bundle entries.
public class EQLocationReceiver extends ResultReceiver {
    private EQLocationService.CallBack mcallBack;
    String mtimeRequired ;
    public EQLocationReceiver() {
        // new Handler() binds to the Looper of the creating thread, so results are delivered on
        // that thread. Creating the receiver on a thread without a Looper throws.
        super(new Handler());
    }

    /**
     * Passing null turns onReceiveResult into a no-op.
     */
    public void setReceiver(EQLocationService.CallBack callBack) {
        this.mcallBack = callBack;
    }



    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mcallBack != null) {
            String mapiConfigresponce = null ;
            String mSkmapKey=null ;
            String meventScreen=null;


            if (resultData.containsKey("message")) {
                mcallBack.onFriendLocationReceived(resultData.getString("message"));
            }
            if (resultData.containsKey("routeinfo")) {

                EQRouteInfo eqRouteInfo = resultData.getParcelable("routeinfo");
                mcallBack.onRouteCalculation(eqRouteInfo);

            }

            if (resultData.containsKey("destinationreached")) {

                String isDestinationReached = resultData.getString("destinationreached");
                mcallBack.onDestinationReached(isDestinationReached);

            }
            if (resultData.containsKey("searchiconvisibility")) {

                String isSearchiocnVisible = resultData.getString("searchiconvisibility");
                mcallBack.onSearchIconVisibilty(isSearchiocnVisible);

            }
            if (resultData.containsKey("dismissedittext")) {

                String isSingleTap = resultData.getString("dismissedittext");
                mcallBack.onSingleTapDismissEvent(isSingleTap);

            }
            if (resultData.containsKey("notification")) {

                EQNotification eqNotification = resultData.getParcelable("notification");
                // This is the only callback that also receives resultCode.
                mcallBack.onNotificationReceived(resultCode,eqNotification);

            }

            if (resultData.containsKey("notificationlist")) {

                UserNotifications userNotifications = resultData.getParcelable("notificationlist");
                mcallBack.onNotificationListReceived(userNotifications);

            }

            if (resultData.containsKey("notificationdetail")) {

                UserNotification userNotification = resultData.getParcelable("notificationdetail");
                mcallBack.onNotificationDetailReceived(userNotification);

            }


            // Parses the "apiconfig" JSON string and reads "skmapsApi" and "eventScreen". A
            // JSONException is caught, and the callback still fires with whatever was read before
            // it. For example, when skmapsApi is present but eventScreen is missing, the key is
            // set and the event screen stays null. A string that fails to parse gives both as
            // null.
            if (resultData.containsKey("apiconfig")) {

                mapiConfigresponce=resultData.getString("apiconfig");

                JSONObject mApiResponseObject = null;
                try {
                    mApiResponseObject = new JSONObject(mapiConfigresponce);
                    JSONObject mapiEndpoints = mApiResponseObject.getJSONObject("apiEndpoints");
                    mSkmapKey = mApiResponseObject.getString("skmapsApi");
                    meventScreen= mApiResponseObject.getString("eventScreen");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                EQConfigAPIResponse configAPIResponse = new EQConfigAPIResponse() ;
                configAPIResponse.setSkmapsApi(mSkmapKey);
                configAPIResponse.setEventScreen(meventScreen);

                mcallBack.onConfgApiLoaded(configAPIResponse);

            }


            // Error is checked last, so the other keys in the same bundle are dispatched before
            // onError.
            if (resultData.containsKey("error")) {

                EQError eqError = resultData.getParcelable("error");
                mcallBack.onError(eqError);

            }


        }
    }
}
