/*
 * One entry of the configuration's activation list: a start string, a stop string and a list of
 * Geojson items, filled by Gson and carried in a Parcel. The Geojson items are written and read
 * through Geojson's own parcel methods, so that type must supply a CREATOR. The field order in
 * writeToParcel and in the Parcel constructor must match.
 */
package com.calvevel.EQSafety.APIConfigModels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LocationActivate implements Parcelable {

    @SerializedName("start")
    @Expose
    private String start;
    @SerializedName("stop")
    @Expose
    private String stop;
    @SerializedName("geojson")
    @Expose
    private List<Geojson> geojson = new ArrayList<Geojson>();

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getStop() {
        return stop;
    }

    public void setStop(String stop) {
        this.stop = stop;
    }

    public List<Geojson> getGeojson() {
        return geojson;
    }

    public void setGeojson(List<Geojson> geojson) {
        this.geojson = geojson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.start);
        dest.writeString(this.stop);
        // writeTypedList writes the size and then each item, and createTypedArrayList in the
        // Parcel constructor reads the same layout back into a new ArrayList.
        dest.writeTypedList(this.geojson);
    }

    public LocationActivate() {
    }

    protected LocationActivate(Parcel in) {
        this.start = in.readString();
        this.stop = in.readString();
        this.geojson = in.createTypedArrayList(Geojson.CREATOR);
    }

    public static final Parcelable.Creator<LocationActivate> CREATOR = new Parcelable.Creator<LocationActivate>() {
        @Override
        public LocationActivate createFromParcel(Parcel source) {
            return new LocationActivate(source);
        }

        @Override
        public LocationActivate[] newArray(int size) {
            return new LocationActivate[size];
        }
    };
}
