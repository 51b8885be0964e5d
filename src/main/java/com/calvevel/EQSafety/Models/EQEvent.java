/*
 * Model of an event screen that Gson fills from the JSON string a REST call returns, with the
 * image arriving as Base64 text. getInstance fetches it synchronously, using the base URL and
 * event screen ID held in EQSettings. getImage decodes the image on first use, scales it to the
 * screen when displayMetrics has been set, caches the bitmap and drops the Base64 text. Only the
 * nine text fields travel in a Parcel.
 */
package com.calvevel.EQSafety.Models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.calvevel.EQSafety.EQSettings;
import com.calvevel.EQSafety.Networking.EQApiMethods;
import com.calvevel.EQSafety.RestClientConnection.EQRestClient;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

import retrofit.Call;
import retrofit.Response;

public class EQEvent implements Parcelable {

    @SerializedName("_id")
    private String Id;
    @SerializedName("_rev")
    private String Rev = "";
    @SerializedName("date")
    private String date;
    @SerializedName("image")
    private String imageBase64;
    @SerializedName("info")
    private String info;
    @SerializedName("location")
    private String location;
    @SerializedName("parking")
    private String parking;
    @SerializedName("parkingdesc")
    private String parkingdesc;
    @SerializedName("title")
    private String title;
    @SerializedName("html")
    private String html;

    /**
     * Must be assigned before the first getImage call for any scaling to happen; once the bitmap
     * is cached, later assignments have no effect on it.
     */
    public DisplayMetrics displayMetrics;
    /**
     * Cache for the decoded bitmap; once it is filled, imageBase64 is cleared.
     */
    private Bitmap eventImage;

    /**
     * Reads the nine strings in the order writeToParcel writes them.
     */
    private EQEvent(Parcel in) {
        this.Id = in.readString();
        this.Rev = in.readString();
        this.date = in.readString();
        this.info = in.readString();
        this.location = in.readString();
        this.parking = in.readString();
        this.parkingdesc = in.readString();
        this.title = in.readString();
        this.html = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.Id);
        dest.writeString(this.Rev);
        dest.writeString(this.date);
        dest.writeString(this.info);
        dest.writeString(this.location);
        dest.writeString(this.parking);
        dest.writeString(this.parkingdesc);
        dest.writeString(this.title);
        dest.writeString(this.html);
    }

    /**
     * Blocks on call.execute() until the server answers, so callers need a background thread. It
     * returns null when no base URL is configured, when the status is anything but 200, or when an
     * IOException occurs; only a 200 body is parsed by Gson into a new EQEvent.
     */
    public static EQEvent getInstance() {
        EQEvent eqEvent = null;
        if (EQSettings.getInstance().getApiBaseUrl() != null) {
            EQApiMethods apiService = EQRestClient.getClient(EQSettings.getInstance().getApiBaseUrl());
            String eventId = EQSettings.getInstance().getEventScreenId();
            Call<String> call = apiService.getEventScreenById(eventId, "");
            try {
                Response<String> resp = call.execute();
                int statusCode = resp.code();
                if (statusCode == 200) {
                    Gson gson = new Gson();
                    eqEvent = gson.fromJson(resp.body(), EQEvent.class);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return eqEvent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return Id;
    }

    public void setId(String Id) {
        this.Id = Id;
    }

    public String getRev() {
        return Rev;
    }

    public void setRev(String Rev) {
        this.Rev = Rev;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getImageBase64() {
        return imageBase64;
    }

    public void setImageBase64(String imageBase64) {
        this.imageBase64 = imageBase64;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getParking() {
        return parking;
    }

    public void setParking(String parking) {
        this.parking = parking;
    }

    public String getParkingdesc() {
        return parkingdesc;
    }

    public void setParkingdesc(String parkingdesc) {
        this.parkingdesc = parkingdesc;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    /**
     * Decoding happens once: later calls return the cached bitmap, and because imageBase64 is set
     * to null after decoding, only eventImage holds the image from then on. Any exception or
     * OutOfMemoryError is printed, and that call returns null.
     */
    public Bitmap getImage() {
        if (this.eventImage != null) {
            return this.eventImage;
        }
        try {
            if (this.imageBase64 != null) {
                byte[] bytes = Base64.decode(this.imageBase64.getBytes(), Base64.DEFAULT);
                this.eventImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                this.scaleDownToScreenSize();
                this.imageBase64 = null;
            }
            return this.eventImage;
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Scales by the smaller of the width and height ratios, which keeps the aspect ratio, but only
     * when the image is at least as wide as the screen. Example: a 1080x1920 screen and a
     * 2160x1000 image give scaleX 0.5 and scaleY 1.92, so the scale is 0.5 and the result is
     * 1080x500. An image 800 wide gives scaleX 1.35 and returns early, whatever its height.
     */
    private void scaleDownToScreenSize() {
        if (this.displayMetrics == null)
            Log.w("EQEvent", "displayMetrics were not set");
        else {
            float scaleX = (float) displayMetrics.widthPixels / eventImage.getWidth();
            float scaleY = (float) displayMetrics.heightPixels / eventImage.getHeight();
            if (scaleX > 1) return;
            float scale = Math.min(scaleY, scaleX);
            int width = Math.round(scale * eventImage.getWidth());
            int height = Math.round(scale * eventImage.getHeight());
            this.eventImage = Bitmap.createScaledBitmap(eventImage, width, height, true);
        }
    }

    public static final Creator<EQEvent> CREATOR = new Creator<EQEvent>() {
        @Override
        public EQEvent createFromParcel(Parcel in) {
            return new EQEvent(in);
        }

        @Override
        public EQEvent[] newArray(int size) {
            return new EQEvent[size];
        }
    };

}
