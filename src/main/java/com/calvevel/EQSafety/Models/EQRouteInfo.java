/*
 * Holds three display strings for a route (time required, distance and arrival) and carries them
 * between Android components in a Parcel. writeToParcel writes timeRequired, distance and arrival
 * in that order, and the Parcel constructor reads them in the same order. Because this order
 * differs from the getter layout, a new field must go at the same position in both methods.
 */
package com.calvevel.EQSafety.Models;

import android.os.Parcel;
import android.os.Parcelable;

public class EQRouteInfo implements Parcelable {
    private String timeRequired;
    private String distance;
    private String arrival;

    public String getTimeRequired() {
        return timeRequired;
    }

    public void setTimeRequired(String timeRequired) {
        this.timeRequired = timeRequired;
    }

    public String getArrival() {
        return arrival;
    }

    public void setArrival(String arrival) {
        this.arrival = arrival;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.timeRequired);
        dest.writeString(this.distance);
        dest.writeString(this.arrival);
    }

    public EQRouteInfo() {
    }

    protected EQRouteInfo(Parcel in) {
        this.timeRequired = in.readString();
        this.distance = in.readString();
        this.arrival = in.readString();
    }

    /**
     * Android calls this to rebuild an instance from a Parcel or to make an array of a given size.
     */
    public static final Parcelable.Creator<EQRouteInfo> CREATOR = new Parcelable.Creator<EQRouteInfo>() {
        @Override
        public EQRouteInfo createFromParcel(Parcel source) {
            return new EQRouteInfo(source);
        }

        @Override
        public EQRouteInfo[] newArray(int size) {
            return new EQRouteInfo[size];
        }
    };
}
