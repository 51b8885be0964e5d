/*
 * Gson fills the fields from the layer JSON, and the Parcel constructor behind CREATOR rebuilds a
 * Layer from what writeToParcel wrote. Both sides must keep the same order of name, alwaysOn,
 * icon, color, alpha. Reordering, adding or removing a field on one side only shifts every later
 * read. With getters only, a Layer's values are set once, by Gson or by a parcel.
 */
package com.calvevel.EQSafety.Overlays;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One layer of the GetLayers response: its name (the POI category and the preference key), whether
 * it is always shown, its Base64 icon, and the fill colour ("#rrggbb") and alpha (a fraction as
 * text, e.g. "0.5") its polygons take when a POI has none of its own. Parcelable, so
 * EQOverlayResponse can write its layer list with writeList.
 */
public class Layer implements Parcelable {

    @SerializedName("name")
    @Expose
    private String name;
    /**
     * Null when the response does not say; EQCustomListOverlay reads null as false.
     */
    @SerializedName("alwaysOn")
    @Expose
    private Boolean alwaysOn;
    @SerializedName("icon")
    @Expose
    private String icon;
    @SerializedName("color")
    @Expose
    private String color;
    @SerializedName("alpha")
    @Expose
    private String alpha;

    /**
     * No-argument constructor for Gson. Every field stays null until the JSON supplies it.
     */
    public Layer() {
    }

    public String getName() {
        return name;
    }

    public Boolean isAlwaysOn() {
        return alwaysOn;
    }

    public String getIcon() {
        return icon;
    }

    public String getColor() {
        return color;
    }

    public String getAlpha() {
        return alpha;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        // writeValue is used rather than writeBoolean because alwaysOn is a boxed Boolean that may
        // be null. writeValue records the type, so a null reads back as null.
        dest.writeValue(this.alwaysOn);
        dest.writeString(this.icon);
        dest.writeString(this.color);
        dest.writeString(this.alpha);
    }

    protected Layer(Parcel in) {
        this.name = in.readString();
        // Reads back what writeValue wrote, null included. The cast holds because only a Boolean
        // or null was written.
        this.alwaysOn = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.icon = in.readString();
        this.color = in.readString();
        this.alpha = in.readString();
    }

    public static final Parcelable.Creator<Layer> CREATOR = new Parcelable.Creator<Layer>() {
        @Override
        public Layer createFromParcel(Parcel source) {
            return new Layer(source);
        }

        @Override
        public Layer[] newArray(int size) {
            return new Layer[size];
        }
    };
}
