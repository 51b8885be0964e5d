/*
 * Top-level model of the configuration JSON: Gson fills the endpoint block, two strings, a list of
 * LocationActivate entries and two optional integers, and the object can then travel inside a
 * Parcel. Nested values are parcelled through their own creators, so ApiEndpoints and
 * LocationActivate must stay Parcelable for this class to round-trip. The write and read methods
 * must list the fields in the same order.
 */
package com.calvevel.EQSafety.APIConfigModels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class EQConfigAPIResponse implements Parcelable {
    @SerializedName("apiEndpoints")
    @Expose
    private ApiEndpoints apiEndpoints;
    @SerializedName("skmapsApi")
    @Expose
    private String skmapsApi;
    @SerializedName("eventScreen")
    @Expose
    private String eventScreen;
    @SerializedName("location-activate")
    @Expose
    private List<LocationActivate> locationActivate = new ArrayList<LocationActivate>();
    /**
     * The JSON keys for the two integers contain spaces, so SerializedName is the only way Gson
     * can map them, and the boxed Integer lets a missing key stay null.
     */
    @SerializedName("extensible field 1")
    @Expose
    private Integer extensibleField1;
    @SerializedName("extensible field 2")
    @Expose
    private Integer extensibleField2;

    public EQConfigAPIResponse() {
    }

    protected EQConfigAPIResponse(Parcel in) {
        // Reads mirror writeToParcel exactly: endpoints, skmapsApi, eventScreen, the typed list,
        // then the two integers.
        this.apiEndpoints = in.readParcelable(ApiEndpoints.class.getClassLoader());
        this.skmapsApi = in.readString();
        this.eventScreen = in.readString();
        this.locationActivate = in.createTypedArrayList(LocationActivate.CREATOR);
        // readValue returns an Object, so the cast is needed, and a null written by writeValue
        // comes back as null rather than zero.
        this.extensibleField1 = (Integer) in.readValue(Integer.class.getClassLoader());
        this.extensibleField2 = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public ApiEndpoints getApiEndpoints() {
        return apiEndpoints;
    }

    public void setApiEndpoints(ApiEndpoints apiEndpoints) {
        this.apiEndpoints = apiEndpoints;
    }

    public String getSkmapsApi() {
        return skmapsApi;
    }

    public void setSkmapsApi(String skmapsApi) {
        this.skmapsApi = skmapsApi;
    }

    public String getEventScreen() {
        return eventScreen;
    }

    public void setEventScreen(String eventScreen) {
        this.eventScreen = eventScreen;
    }

    public List<LocationActivate> getLocationActivate() {
        return locationActivate;
    }

    public void setLocationActivate(List<LocationActivate> locationActivate) {
        this.locationActivate = locationActivate;
    }

    public Integer getExtensibleField1() {
        return extensibleField1;
    }

    public void setExtensibleField1(Integer extensibleField1) {
        this.extensibleField1 = extensibleField1;
    }

    public Integer getExtensibleField2() {
        return extensibleField2;
    }

    public void setExtensibleField2(Integer extensibleField2) {
        this.extensibleField2 = extensibleField2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.apiEndpoints, 0);
        dest.writeString(this.skmapsApi);
        dest.writeString(this.eventScreen);
        // writeTypedList stores a count followed by each element through
        // LocationActivate.writeToParcel, which matches createTypedArrayList on the read side.
        dest.writeTypedList(this.locationActivate);
        dest.writeValue(this.extensibleField1);
        dest.writeValue(this.extensibleField2);
    }

    public static final Parcelable.Creator<EQConfigAPIResponse> CREATOR = new Parcelable.Creator<EQConfigAPIResponse>() {
        @Override
        public EQConfigAPIResponse createFromParcel(Parcel source) {
            return new EQConfigAPIResponse(source);
        }

        @Override
        public EQConfigAPIResponse[] newArray(int size) {
            return new EQConfigAPIResponse[size];
        }
    };
}
