/*
 * Declares the HTTP calls as a Retrofit interface; each method returns a Call that runs only when
 * executed or enqueued, and its body arrives as a String to be parsed by whoever runs it.
 */
package com.calvevel.EQSafety.Networking;

import com.calvevel.EQSafety.Models.ReadReceivedNotification;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface EQApiMethods {

    @GET("/api/GetEvents")
    Call<String> getEvents(@Query("_rev") String revisionId);

    @GET("/api/user/GetEventScreen")
    Call<String> getEventDetails(@Query("_rev") String _rev);

    @GET("/api/event/eventscreen/{eventScreenId}")
    Call<String> getEventScreenById(@Path("eventScreenId") String eventScreenId, @Query("_rev") String _rev);

    /**
     * A ./ relative path, unlike the leading-slash paths elsewhere, so its final URL depends on
     * how it resolves against the base URL.
     */
    @GET("./schedule_lulou")
    Call<String> getScheduleData();

    @GET("/api/User/GetLayers")
    Call<String> getOverlayList(@Query("maplayer") String maplayer);

    @GET("/api/user/getPOI")
    Call<String> getPOIById(@Query("id") String id);


    @GET("/api/user/POISearch")
    Call<String> getSearchResultPOI(@Query("search") String searchTerm);

    @GET("/api/User/GetSearchPOI")
    Call<String> getPOISearch(@Query("searchcategory") String search);

    /**
     * The converter set on the Retrofit instance turns the ReadReceivedNotification into the
     * request body.
     */
    @POST("/api/Communication/UpdateReadReceivedNotification")
    Call<String> updateUserNotification(@Body ReadReceivedNotification contactUsrequest);

    @GET("/api/Communication/RegisterDevices")
    Call<String> registerDevice(@Query("deviceId") String deviceId);

    @GET("/config/{deviceid}")
    Call<String> getAPIConfig(@Path("deviceid") String deviceid,@Query("coordinates") String point);

    /**
     * The raw string is the whole PUT body, and deviceid fills the {deviceid} path segment.
     */
    @PUT("/driver/{deviceid}/destination")
    Call<String> updateDestinationIntent(@Body String body,@Path("deviceid") String deviceid);

    /**
     * Both point parameters share one name, so the query carries point twice, with the source
     * first and the destination second.
     */
    @GET("/route")
    Call<String> getRoutingUrlData(@Query("point") String src, @Query("point") String dest, @Query("type") String reqType, @Query("vehicle") String vehicleType, @Query("points_encoded") String pointsEncoded);
    /**
     * The same request with an added heading parameter; Java picks this overload by its six
     * arguments.
     */
    @GET("/route")
    Call<String> getRoutingUrlData(@Query("point") String src, @Query("point") String dest, @Query("type") String reqType, @Query("vehicle") String vehicleType, @Query("heading") String heading, @Query("points_encoded") String pointsEncoded);

}
