/*
 * Model of one notification message, built either from the raw JSON string of a received message
 * or from a Parcel. The JSON constructor reads the required keys with get methods and the optional
 * ones with defaults. getBitmap turns the Base64 image text into a bitmap once and caches it in
 * bitmapImage. The Parcel carries every field except the bitmap, in the same order in both
 * directions.
 */
package com.calvevel.EQSafety.Models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EQNotification implements Parcelable {
    @SerializedName("messageId")
    private String messageId;
    @SerializedName("server_ts")
    private long server_ts;
    @SerializedName("messageType")
    private String messageType;
    @SerializedName("priority")
    private int priority;
    @SerializedName("subject")
    private String subject;
    @SerializedName("body")
    private String body;
    @SerializedName("image")
    private String imageString;
    @SerializedName("expires")
    private long expires;
    @SerializedName("coordinates")
    private double[] coordinates;
    /**
     * Public cache for the decoded image; it is not parcelled, so a rebuilt instance decodes the
     * image again on its first getBitmap call.
     */
    public Bitmap bitmapImage;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.messageId);
        dest.writeLong(this.server_ts);
        dest.writeString(this.messageType);
        dest.writeInt(this.priority);
        dest.writeString(this.subject);
        dest.writeString(this.body);
        dest.writeString(this.imageString);
        dest.writeLong(this.expires);
        // writeDoubleArray accepts a null array, and createDoubleArray in the Parcel constructor
        // returns null for it, so a notification without coordinates round-trips.
        dest.writeDoubleArray(this.coordinates);
    }

    private EQNotification(Parcel in) {
        this.messageId = in.readString();
        this.server_ts = in.readLong();
        this.messageType = in.readString();
        this.priority = in.readInt();
        this.subject = in.readString();
        this.body = in.readString();
        this.imageString = in.readString();
        this.expires = in.readLong();
        this.coordinates = in.createDoubleArray();
    }

    /**
     * messageId, server_ts, messageType, subject, body and expires are required: a missing or
     * wrongly typed key throws JSONException, which is printed, and every field read after it
     * keeps its default of null or 0. priority defaults to 10 and image defaults to an empty
     * string. For "coordinates":[12.5,41.9,3] only the first two numbers are kept, giving {12.5,
     * 41.9}; an array with fewer than two numbers throws and leaves coordinates null.
     */
    public EQNotification(String message) {
        JSONObject JSONmessage = null;
        try {
            JSONmessage = new JSONObject(message);
            this.messageId = JSONmessage.getString("messageId");
            this.server_ts = JSONmessage.getLong("server_ts");
            this.messageType = JSONmessage.getString("messageType");
            this.priority = JSONmessage.optInt("priority", 10);
            this.subject = JSONmessage.getString("subject");
            this.body = JSONmessage.getString("body");
            this.imageString = JSONmessage.optString("image", "");
            this.expires = JSONmessage.getLong("expires");

            JSONArray coords = JSONmessage.optJSONArray("coordinates");
            if (coords !=null) {
                double[] coordArray = {coords.getDouble(0), coords.getDouble(1)};
                this.coordinates = coordArray;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public long getServer_ts() {
        return server_ts;
    }

    public void setServer_ts(long server_ts) {
        this.server_ts = server_ts;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getImageString() {
        return imageString;
    }

    /**
     * Returns the cached bitmap when there is one; otherwise it decodes imageString and caches the
     * result. When decoding throws, the method returns null and caches nothing.
     */
    public Bitmap getBitmap() {
        if (this.bitmapImage != null) return bitmapImage;

        try {
            byte[] encodeByte = Base64.decode(imageString, Base64.DEFAULT);
            this.bitmapImage = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            return this.bitmapImage;
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

    /**
     * Decodes imageString into bitmapImage, replacing any cached bitmap; if an exception is
     * thrown, the cache is set to null.
     */
    public void bitmapConverter(String image) {
        try {
            byte[] encodeByte = Base64.decode(imageString, Base64.DEFAULT);
            this.bitmapImage = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            e.getMessage();
            this.bitmapImage = null;
        }
    }

    public void setImageString(String imageString) {
        this.imageString = imageString;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public double[] getCoordinates() {
        return this.coordinates;
    }

    public void setCoordinates(double[] coordinates) {
        this.coordinates = coordinates;
    }

    public static final Creator<EQNotification> CREATOR = new Creator<EQNotification>() {
        @Override
        public EQNotification createFromParcel(Parcel in) {
            return new EQNotification(in);
        }

        @Override
        public EQNotification[] newArray(int size) {
            return new EQNotification[size];
        }
    };
}
