/*
 * Holds five endpoint strings that Gson reads from the configuration JSON, under keys such as
 * "core-base" that are not valid Java names, and lets Android pass them between components as a
 * Parcel. Expose marks every field, so all five still take part when Gson is set to require that
 * annotation. writeToParcel and the Parcel constructor must stay in step, because a Parcel keeps
 * no field names and values are read back purely by position.
 */
package com.calvevel.EQSafety.APIConfigModels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiEndpoints implements Parcelable {

    @SerializedName("core-base")
    @Expose
    private String coreBase;
    @SerializedName("core")
    @Expose
    private String core;
    @SerializedName("routing")
    @Expose
    private String routing;
    @SerializedName("notification")
    @Expose
    private String notification;
    @SerializedName("telemetry")
    @Expose
    private String telemetry;

    public String getCoreBase() {
        return coreBase;
    }

    public void setCoreBase(String coreBase) {
        this.coreBase = coreBase;
    }

    public String getCore() {
        return core;
    }

    public void setCore(String core) {
        this.core = core;
    }

    public String getRouting() {
        return routing;
    }

    public void setRouting(String routing) {
        this.routing = routing;
    }

    public String getNotification() {
        return notification;
    }

    public void setNotification(String notification) {
        this.notification = notification;
    }

    public String getTelemetry() {
        return telemetry;
    }

    public void setTelemetry(String telemetry) {
        this.telemetry = telemetry;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is coreBase, core, routing, notification, telemetry, and the Parcel
        // constructor reads in that same order, so a new field has to go at the same position in
        // both.
        dest.writeString(this.coreBase);
        dest.writeString(this.core);
        dest.writeString(this.routing);
        dest.writeString(this.notification);
        dest.writeString(this.telemetry);
    }

    public ApiEndpoints() {
    }

    protected ApiEndpoints(Parcel in) {
        this.coreBase = in.readString();
        this.core = in.readString();
        this.routing = in.readString();
        this.notification = in.readString();
        this.telemetry = in.readString();
    }

    /**
     * Android uses this creator to rebuild an instance from a Parcel and to size typed arrays,
     * including when EQConfigAPIResponse reads its nested endpoints with readParcelable.
     */
    public static final Parcelable.Creator<ApiEndpoints> CREATOR = new Parcelable.Creator<ApiEndpoints>() {
        @Override
        public ApiEndpoints createFromParcel(Parcel source) {
            return new ApiEndpoints(source);
        }

        @Override
        public ApiEndpoints[] newArray(int size) {
            return new ApiEndpoints[size];
        }
    };
}
