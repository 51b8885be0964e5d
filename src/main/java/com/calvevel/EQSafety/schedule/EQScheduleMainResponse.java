/*
 * Gson wrapper for the schedule document that maps only its schedule array; Gson ignores the
 * document's other keys.
 */
package com.calvevel.EQSafety.schedule;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The schedule document; its rows are under "schedule". The document's "_rev", which goes back as
 * If-None-Match, is read from the raw JSON by EQScheduleListFragment.
 */
public class EQScheduleMainResponse {

    @SerializedName("schedule")
    @Expose
    private List<EQSchedule> scheduleList = new ArrayList<EQSchedule>();

    public List<EQSchedule> getScheduleList() {
        return scheduleList;
    }
}
