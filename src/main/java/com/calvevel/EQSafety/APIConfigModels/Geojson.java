/*
 * A Parcelable holder for a GeoJSON geometry that Gson fills in through the no-argument
 * constructor. writeToParcel writes the type and then the coordinate list, and the Parcel
 * constructor reads them back in that same order.
 */
package com.calvevel.EQSafety.APIConfigModels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One GeoJSON geometry of a location-activate entry: its type ("Point", "Polygon") and its raw
 * coordinates, nested lists of [longitude, latitude] numbers as in GeoJSON. The coordinates are
 * not checked here.
 */
public class Geojson implements Parcelable {

    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("coordinates")
    @Expose
    private List coordinates = new ArrayList();

    public Geojson() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The nested lists hold only numbers and lists, which writeList can write.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeList(this.coordinates);
    }

    protected Geojson(Parcel in) {
        this.type = in.readString();
        // A fresh list each time, because readList appends to the list it is given.
        this.coordinates = new ArrayList();
        // List's class loader is the boot loader, which can load the number and list types the
        // coordinates hold.
        in.readList(this.coordinates, List.class.getClassLoader());
    }

    public static final Parcelable.Creator<Geojson> CREATOR = new Parcelable.Creator<Geojson>() {
        @Override
        public Geojson createFromParcel(Parcel source) {
            return new Geojson(source);
        }

        @Override
        public Geojson[] newArray(int size) {
            return new Geojson[size];
        }
    };
}
