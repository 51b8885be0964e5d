/*
 * Gson model of one schedule entry. Every field, the POI id included, is kept as a String with no
 * parsing or format check. A key missing from the row leaves its getter returning null. It has
 * getters only; Gson fills the fields by reflection.
 */
package com.calvevel.EQSafety.schedule;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One row of the schedule document. The icon is Base64 image text; dates and times are shown as
 * they come.
 */
public class EQSchedule {

    @SerializedName("icon")
    @Expose
    private String icon;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("startingDate")
    @Expose
    private String startingDate;
    @SerializedName("fromTime")
    @Expose
    private String fromTime;
    @SerializedName("toTime")
    @Expose
    private String toTime;
    /**
     * The POI id is text. A row without it returns null from getPoiId.
     */
    @SerializedName("poiId")
    @Expose
    private String poiId;

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getStartingDate() {
        return startingDate;
    }

    public String getFromTime() {
        return fromTime;
    }

    public String getToTime() {
        return toTime;
    }

    public String getPoiId() {
        return poiId;
    }
}
