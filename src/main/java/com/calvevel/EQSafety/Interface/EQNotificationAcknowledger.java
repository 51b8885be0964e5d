/*
 * Callback that acknowledges a notification by message ID, with its JSON.
 */
package com.calvevel.EQSafety.Interface;

import org.json.JSONObject;

public interface EQNotificationAcknowledger {
    void sendAck(String msgID, JSONObject notificationJSONObject);
}
