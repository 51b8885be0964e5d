/*
 * Callback that hands a received notification over as a JSON object.
 */
package com.calvevel.EQSafety.Interface;

import org.json.JSONObject;

public interface EQNotificationReceiver {
    void onNotificationReceived(JSONObject notificationJSON);
}
