/*
 * Splits a server response into an emergency list and a normal list of notifications, bound to the
 * JSON keys jsonObjectEmergency and jsonObjectMessage, and makes the pair Parcelable. The lists
 * are written emergency first, then normal, and the Parcel constructor reads them back in that
 * same order.
 */
package com.calvevel.EQSafety.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UserNotifications implements Parcelable {

    @SerializedName("jsonObjectEmergency")
    private ArrayList<UserNotification> emergencyNotificationList;

    @SerializedName("jsonObjectMessage")
    private ArrayList<UserNotification> normalNotificationList;


    public ArrayList<UserNotification> getEmergencyNotificationList() {
        return emergencyNotificationList;
    }

    public void setEmergencyNotificationList(ArrayList<UserNotification> emergencyNotificationList) {
        this.emergencyNotificationList = emergencyNotificationList;
    }

    public ArrayList<UserNotification> getNormalNotificationList() {
        return normalNotificationList;
    }

    public void setNormalNotificationList(ArrayList<UserNotification> normalNotificationList) {
        this.normalNotificationList = normalNotificationList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList stores each UserNotification as a Parcelable value, so reading it back needs
        // UserNotification's class loader to find its CREATOR.
        dest.writeList(this.emergencyNotificationList);
        dest.writeList(this.normalNotificationList);
    }

    private UserNotifications(Parcel in) {
        // The cast is unchecked because readArrayList returns a raw list. A list written as null
        // comes back null.
        this.emergencyNotificationList = (ArrayList<UserNotification>) in.readArrayList(UserNotification.class.getClassLoader());
        this.normalNotificationList = (ArrayList<UserNotification>) in.readArrayList(UserNotification.class.getClassLoader());
    }

    public static final Parcelable.Creator<UserNotifications> CREATOR = new Parcelable.Creator<UserNotifications>() {
        @Override
        public UserNotifications createFromParcel(Parcel source) {
            return new UserNotifications(source);
        }

        @Override
        public UserNotifications[] newArray(int size) {
            return new UserNotifications[size];
        }
    };
}
