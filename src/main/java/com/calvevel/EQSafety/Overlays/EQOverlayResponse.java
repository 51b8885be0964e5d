/*
 * Holds an overlay response made of an id, a revision and a list of Layer objects, filled from
 * JSON by Gson through the SerializedName and Expose annotations and passed between Android
 * components as a Parcelable. The parcel constructor reads the fields in the order writeToParcel
 * writes them: Id, Rev, then the layers list.
 */
package com.calvevel.EQSafety.Overlays;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class EQOverlayResponse implements Parcelable {
    public static final Parcelable.Creator<EQOverlayResponse> CREATOR = new Parcelable.Creator<EQOverlayResponse>() {
        @Override
        public EQOverlayResponse createFromParcel(Parcel source) {
            return new EQOverlayResponse(source);
        }

        @Override
        public EQOverlayResponse[] newArray(int size) {
            return new EQOverlayResponse[size];
        }
    };
    @SerializedName("_id")
    @Expose
    private String Id;
    @SerializedName("_rev")
    @Expose
    private String Rev;
    @Expose
    @SerializedName("layers")
    private List<Layer> layers = new ArrayList<>();

    public EQOverlayResponse() {
    }

    protected EQOverlayResponse(Parcel in) {
        this.Id = in.readString();
        this.Rev = in.readString();
        this.layers = new ArrayList<>();
        // readList adds to the list it is given, so it needs the new list made just above; the
        // Layer class loader lets the list elements be rebuilt.
        in.readList(this.layers, Layer.class.getClassLoader());
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        this.Id = id;
    }

    public String getRev() {
        return Rev;
    }

    public void setRev(String rev) {
        this.Rev = rev;
    }

    public List<Layer> getLayers() {
        return layers;
    }

    public void setLayers(List<Layer> layers) {
        this.layers = layers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.Id);
        dest.writeString(this.Rev);
        // Layers must be written last, after Id and Rev, because the parcel constructor reads them
        // in that order.
        dest.writeList(this.layers);
    }
}
