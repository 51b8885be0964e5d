/*
 * Location report for a device, with battery, signal, Wi-Fi strength, accuracy, heading and speed,
 * held as public fields that Gson maps to JSON keys. Several keys differ from the field names;
 * signalStrengthLevel, for example, goes out as "cellSignalLevel". Renaming a field therefore
 * leaves the JSON unchanged, while changing a key does not. The class is also Java Serializable.
 */
package com.calvevel.EQSafety.Models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserLocation implements Serializable{

   @SerializedName("batteryStatus")
    public String batteryStatus;

    @SerializedName("cellSignalLevel")
    public int signalStrengthLevel;

    @SerializedName("lat")
    public double lat;

    @SerializedName("lon")
    public double lon;

    @SerializedName("userId")
    public String userId;

    @SerializedName("DeviceId")
    public String DeviceId;

    @SerializedName("deviceinfoID")
    public String deviceinfoID;

    @SerializedName("dts")
    public String dts;

    @SerializedName("Heading")
    public String Heading;

    @SerializedName("speed")
    public String speed;

    @SerializedName("verticalAccuracy")
    public String verticalAccuracy;

    @SerializedName("horizontalAccuracy")
    public String horizontalAccuracy;

    @SerializedName("wifiRSSI")
    public float wifiRSSI;

    @SerializedName("endPoint")
    public String endPoint;

    @SerializedName("userPoint")
    public String userPoint;
}
