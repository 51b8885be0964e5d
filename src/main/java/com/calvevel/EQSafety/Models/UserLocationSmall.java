/*
 * Compact location record of device ID, position, sequence number and dts, serialized to JSON by
 * Gson key names and also Java Serializable.
 */
package com.calvevel.EQSafety.Models;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class UserLocationSmall implements Serializable {

    @SerializedName("DeviceId")
    public String DeviceId;

    @SerializedName("lat")
    public double lat;
    @SerializedName("lon")
    public double lon;
    @SerializedName("seq")
    public long seq;
    @SerializedName("dts")
    public String dts;


    /**
     * Calls only defaultWriteObject, so the Java serialization output is the default form of the
     * five public fields.
     */
    private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
        aOutputStream.defaultWriteObject();
    }
}
