/*
 * Holds one notification as it arrives in JSON, with each field bound to its JSON key through
 * Gson's SerializedName, and lets it travel between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor walk the same fields in the same order, and CREATOR
 * calls that constructor when the platform rebuilds an instance. getNotificationImage turns the
 * Base64 text in Data into a Bitmap on demand; that Bitmap is kept in a field outside the JSON
 * mapping and is not parcelled.
 */
package com.calvevel.EQSafety.Models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UserNotification implements Parcelable {
    @SerializedName("Id")
    private Integer Id;
    @SerializedName("Title")
    private String Title;
    @SerializedName("Message")
    private String Message;
    @SerializedName("MapUrl")
    private String MapUrl;

    @SerializedName("PostedBy")
    private String PostedBy;
    @SerializedName("PostedOn")
    private Integer PostedOn;
    @SerializedName("NumberOfUsers")
    private Integer NumberOfUsers;

    @SerializedName("ImageID")
    private String ImageID;
    @SerializedName("EmapId")
    private String EmapId;

    @SerializedName("IPAddress")
    private String IPAddress;

    public String getMessagetype() {
        return messagetype;
    }

    public void setMessagetype(String messagetype) {
        this.messagetype = messagetype;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        this.Status = status;
    }

    @SerializedName("imageSmall")
    private String imageSmall;


    @SerializedName("messagetype")
    private String messagetype;

    @SerializedName("Status")
    private String Status;
    @SerializedName("UserNotificationID")
    private String UserNotificationID;

    /**
     * A JSON array of strings; it stays null if the key is missing, and writeList and
     * readArrayList carry that null through the parcel.
     */
    @SerializedName("regionId")
    private ArrayList<String> regionId;
    @SerializedName("SendByLatestUpdate")
    private String SendByLatestUpdate;

    @SerializedName("EmergencyCoor")
    private String EmergencyCoor;

    @SerializedName("NotificationMessageId")
    private String NotificationMessageId;

    @SerializedName("CurrentUserId")
    private Integer CurrentUserId;

    @SerializedName("_rev")
    private String Rev;

    /**
     * Declared as Object, so Gson fills it with whatever JSON shape arrives (string, number,
     * boolean, map or list), and it is parcelled through writeValue.
     */
    @SerializedName("ModelType")
    private Object ModelType;

    /**
     * Base64 text of an image, which getNotificationImage decodes.
     */
    @SerializedName("Data")
    private String Data;

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Id, PostedOn, NumberOfUsers and CurrentUserId go through writeValue, which keeps a null
        // that the server data left out.
        dest.writeValue(this.Id);
        dest.writeString(this.Title);
        dest.writeString(this.Message);
        dest.writeString(this.MapUrl);
        dest.writeString(this.PostedBy);
        dest.writeValue(this.PostedOn);
        dest.writeValue(this.NumberOfUsers);
        dest.writeString(this.ImageID);
        dest.writeString(this.EmapId);
        dest.writeString(this.IPAddress);
        dest.writeString(this.imageSmall);
        dest.writeString(this.messagetype);
        dest.writeString(this.Status);
        dest.writeString(this.UserNotificationID);
        // writeList writes -1 for a null list, so readArrayList restores null rather than an empty
        // list.
        dest.writeList(this.regionId);
        dest.writeString(this.SendByLatestUpdate);
        dest.writeString(this.EmergencyCoor);
        dest.writeString(this.NotificationMessageId);
        dest.writeValue(this.CurrentUserId);
        dest.writeString(this.Rev);
        // writeValue tags the runtime type in the parcel, which limits ModelType to types Parcel
        // can write; any other type makes writeValue throw.
        dest.writeValue(this.ModelType);
        dest.writeString(this.Data);
    }

    /**
     * Must read fields in exactly the order writeToParcel wrote them; adding, removing or
     * reordering a field on one side only shifts every later read onto the wrong value.
     */
    private UserNotification(Parcel in) {
        this.Id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.Title = in.readString();
        this.Message = in.readString();
        this.MapUrl = in.readString();
        this.PostedBy = in.readString();
        this.PostedOn = (Integer) in.readValue(Integer.class.getClassLoader());
        this.NumberOfUsers = (Integer) in.readValue(Integer.class.getClassLoader());
        this.ImageID = in.readString();
        this.EmapId = in.readString();
        this.IPAddress = in.readString();
        this.imageSmall = in.readString();
        this.messagetype = in.readString();
        this.Status = in.readString();
        this.UserNotificationID = in.readString();
        this.regionId = in.readArrayList(String.class.getClassLoader());
        this.SendByLatestUpdate = in.readString();
        this.EmergencyCoor = in.readString();
        this.NotificationMessageId = in.readString();
        this.CurrentUserId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.Rev = in.readString();
        // A null class loader is enough for the strings, numbers, maps and lists Gson yields for
        // an Object field; a map comes back as a HashMap, not the map type it was written from.
        this.ModelType = in.readValue(null);
        this.Data = in.readString();
    }

    /**
     * Cache for the decoded image; it is not mapped from JSON and not parcelled, so it starts null
     * on every rebuilt instance.
     */
    private Bitmap NotificationImage;


    public Bitmap getNotificationImage() {

        // When Data is null, the last decoded Bitmap (or null) is returned; otherwise the string
        // is decoded again on every call, so repeated calls redo the work.
        if (Data != null) {
            byte[] imageAsBytes = Base64.decode(Data.getBytes(), Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not an image, and that null replaces
            // the cached Bitmap; malformed Base64 makes Base64.decode throw
            // IllegalArgumentException before this line.
            NotificationImage = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        }
        return NotificationImage;
    }

    /**
     * Android looks up this public static field by name to rebuild instances; newArray creates
     * typed arrays of them.
     */
    public static final Parcelable.Creator<UserNotification> CREATOR = new Parcelable.Creator<UserNotification>() {
        @Override
        public UserNotification createFromParcel(Parcel source) {
            return new UserNotification(source);
        }

        @Override
        public UserNotification[] newArray(int size) {
            return new UserNotification[size];
        }
    };


    public Integer getId() {
        return Id;
    }

    public void setId(Integer id) {
        Id = id;
    }

    public String getRev() {
        return Rev;
    }

    public void setRev(String rev) {
        Rev = rev;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }


    public Integer getPostedOn() {
        return PostedOn;
    }

    public void setPostedOn(Integer postedOn) {
        PostedOn = postedOn;
    }

    public String getEmergencyCoor() {
        return EmergencyCoor;
    }

    public void setEmergencyCoor(String emergencyCoor) {
        EmergencyCoor = emergencyCoor;
    }

    public String getNotificationMessageId() {
        return NotificationMessageId;
    }

    public void setNotificationMessageId(String notificationMessageId) {
        NotificationMessageId = notificationMessageId;
    }

    public Integer getCurrentUserId() {
        return CurrentUserId;
    }

    public void setCurrentUserId(Integer currentUserId) {
        CurrentUserId = currentUserId;
    }

    public Object getModelType() {
        return ModelType;
    }

    public void setModelType(Object modelType) {
        ModelType = modelType;
    }

    public String getData() {
        return Data;
    }

    public void setData(String data) {
        Data = data;
    }


}
