/*
 * Write-only Gson model: it has setters and no getters, so it is only serialised. Each setter
 * replaces its earlier value, and with both fields unset the body serialises to an empty JSON
 * object.
 */
package com.calvevel.EQSafety.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of UpdateReadReceivedNotification: the received or the read time, whole seconds since the
 * epoch as text. Gson leaves the unset one out of the JSON.
 */
public class ReadReceivedNotification {

    @SerializedName("receivedTime")
    @Expose
    private String receivedTime;
    @SerializedName("readTime")
    @Expose
    private String readTime;

    public void setReceivedTime(String receivedTime) {
        this.receivedTime = receivedTime;
    }

    public void setReadTime(String readTime) {
        this.readTime = readTime;
    }
}
