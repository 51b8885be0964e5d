/*
 * Shows an event screen (title, info, date, parking text, location and image) fetched from the API
 * and cached as raw JSON in the "EQApp" preferences. onResume registers for the local
 * "EQAPIConfigLoaded" broadcast, shows any cached event and asks the server for a newer one using
 * the cached rev. With no cache it calls fetchInitialUpdate, which fetches with an empty rev, then
 * caches and shows the result. Fetches also come from swipe-to-refresh and from the location
 * service callback once its config loads. After each display, updateNavDrawerImage broadcasts the
 * event image locally as PNG bytes.
 */
package com.calvevel.EQSafety;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvevel.EQSafety.APIConfigModels.EQConfigAPIResponse;
import com.calvevel.EQSafety.Models.EQEvent;
import com.calvevel.EQSafety.Models.EQNotification;
import com.calvevel.EQSafety.Models.EQRouteInfo;
import com.calvevel.EQSafety.Models.UserNotification;
import com.calvevel.EQSafety.Models.UserNotifications;
import com.calvevel.EQSafety.Networking.EQApiMethods;
import com.calvevel.EQSafety.Networking.EQError;
import com.calvevel.EQSafety.RestClientConnection.EQRestClient;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

public class EQEventFragment extends Fragment {
    /**
     * Name of the preference file that holds both the event cache and the API key, each written
     * with apply().
     */
    private static final String EQ_APP_PREFERENCES = "EQApp";
    public static final String MyPREFERENCES = "mSettingData";
    private SharedPreferences sharedpreferences;
    private final String LOGTAG = "EQEventFragment";
    /**
     * Last event parsed from cache or server; null until one parses. After each parse its
     * displayMetrics is filled from the default display.
     */
    private EQEvent event;
    /**
     * Created only by fetchInitialUpdate; whether it is showing also tells that method a fetch is
     * already running.
     */
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Carries cb to EQLocationService as the "internalReceiver" extra of the start intent.
     */
    private EQLocationReceiver receiver;
    /**
     * Only onConfgApiLoaded acts: it stops the swipe spinner and fetches the event once the config
     * is in; every other callback is ignored here.
     */
    EQLocationService.CallBack cb = new EQLocationService.CallBack() {


        @Override
        public void onNotificationReceived(int notificationType, EQNotification eqNotification) {

        }

        @Override
        public void onNotificationDetailReceived(UserNotification userNotification) {

        }

        @Override
        public void onNotificationListReceived( UserNotifications userNotifications) {

        }


        @Override
        public void onConfgApiLoaded(EQConfigAPIResponse apiConfig) {
            swipeLayout.setRefreshing(false);
            fetchInitialUpdate();
            Log.d(LOGTAG, "onConfigApiLoaded");
        }

        @Override
        public void onRouteCalculation(EQRouteInfo eqRouteInfo) {

        }

        @Override
        public void onDestinationReached(String isDestinationReached) {

        }

        @Override
        public void onSearchIconVisibilty(String isSearchiocnVisible) {

        }

        @Override
        public void onSingleTapDismissEvent(String isSingletap) {

        }

        @Override
        public void onFriendLocationReceived(String message) {

        }

        @Override
        public void onError(EQError error) {

        }
    };
    /**
     * Lets the first fetch attempted without an API base URL end silently; each later one shows
     * the alert.
     */
    boolean isFirstLaunch = true;
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.events_fragment, container, false);
        // A new receiver and a new start request are made each time the view is created.
        receiver =  new EQLocationReceiver();
        receiver. setReceiver(cb);
        getActivity().startService(new Intent(getActivity(), EQLocationService.class).putExtra("internalReceiver", receiver));
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.event_swipe_container);

        final ImageView poweredBy = (ImageView) rootView.findViewById(R.id.powered_by_eq);
        poweredBy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = "http://www.poweredbyeq.com";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }

        });


        // The spinner stops at once because fetchInitialUpdate shows its own progress dialog
        // instead.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh() {
                swipeLayout.setRefreshing(false);
                fetchInitialUpdate();
            }
        });

        // Sets the spinner's end position 24dp from the top, converted to pixels for this screen;
        // at density 2.0 that is 48 px.
        swipeLayout.setProgressViewOffset(false, 0,
                (int) TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                24, getResources().getDisplayMetrics()));
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(LOGTAG, "onActivityCreated called");
        //Hide Keyboard
        EQUtils.hideKeyboard(getActivity());

    }



    /**
     * Stores the raw response body, so every load parses the JSON again with Gson; apply() writes
     * in the background.
     */
    private void saveEventToSharedPreferences(String eventDetail){
        sharedpreferences = getActivity().getSharedPreferences(EQ_APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("event", eventDetail);
        editor.apply();
    }



    /**
     * Parses the cached JSON into event. A missing key gives null, which Gson turns into a null
     * event; a parse error leaves event as it was. The second step then fails on a null event, and
     * that exception is only logged, so onResume can test event for null.
     */
    private void loadEventFromSharedPreferences(){

        try{
            sharedpreferences = getActivity().getSharedPreferences(EQ_APP_PREFERENCES, Context.MODE_PRIVATE);
            String eventDetail = sharedpreferences.getString("event",null);
            Gson gson = new Gson();
            event = gson.fromJson(eventDetail, EQEvent.class);
        }catch (Exception e1){
            e1.printStackTrace();
        }
        try{
            event.displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(event.displayMetrics);

        }catch (Exception e){
            Log.w(LOGTAG, e.toString());
        }
    }



    /**
     * Returns the stored API key, or "" when none is stored or the preferences cannot be read.
     */
    private String loadApiKeyFromSharedPreferences(){
        String apiKey = "";
        try{
            sharedpreferences = getActivity().getSharedPreferences(EQ_APP_PREFERENCES, Context.MODE_PRIVATE);
            apiKey = sharedpreferences.getString("apikey","");
        }catch (Exception e1){
            e1.printStackTrace();
        }
        return apiKey;
    }






    private void saveApiKeyToSharedPreferences(String apiKey){
        sharedpreferences = getActivity().getSharedPreferences(EQ_APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("apikey", apiKey);
        editor.apply();
    }





    /**
     * Fills the six views from the event. Does nothing before the view exists or after it is
     * destroyed, and any error, such as a missing view, is logged instead of thrown.
     */
    private void setUIElements(EQEvent event){
        try {
            if(event != null && getView() != null){
                TextView txtEventTitle = (TextView) getView().findViewById(R.id.txtEventTitle);
                TextView txtEventInfo = (TextView) getView().findViewById(R.id.txtEventInfo);
                TextView txtEventDate = (TextView) getView().findViewById(R.id.txtEventDate);
                TextView txtEventParking= (TextView) getView().findViewById(R.id.txtEventParking);
                TextView txtEventLocation = (TextView) getView().findViewById(R.id.txtEventLocation);
                ImageView imgEventImage = (ImageView) getView().findViewById(R.id.imgEventImage);
                txtEventTitle.setText(event.getTitle());
                txtEventInfo.setText(event.getInfo());
                txtEventDate.setText(event.getDate());
                txtEventParking.setText(event.getParkingdesc());
                txtEventLocation.setText(event.getLocation());
                imgEventImage.setImageBitmap(event.getImage());
                imgEventImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        }catch (Exception e){
            Log.e(LOGTAG, "onSuccess setUIElements", e);
        }
    }




    /**
     * Fetches the event whenever the config-loaded broadcast arrives while the fragment is
     * resumed.
     */
    private BroadcastReceiver configLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("EQAPIConfigLoaded")){
                fetchInitialUpdate();
            }
        }
    };

    @Override
    public void onResume(){
        super.onResume();
        try{
            // Registered on each resume and removed on each pause, so the receiver is never
            // registered twice.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(configLoadedReceiver,
                    new IntentFilter("EQAPIConfigLoaded"));
            loadEventFromSharedPreferences();

            // No usable cache means a full fetch; otherwise the cached copy is shown first and
            // then refreshed.
            if(event == null){
                Log.w(LOGTAG, "loadEventFromSharedPreferences failed");
                fetchInitialUpdate();
            }else{
                setUIElements(event);
                updateNavDrawerImage();
                if(EQSettings.getInstance().getApiBaseUrl() != null){
                    EQApiMethods restService = EQRestClient.getClient(EQSettings.getInstance().getApiBaseUrl());
                    String eventScreenId = EQSettings.getInstance().getEventScreenId();
                    // The cached event's rev goes with the request; only a 200 answer replaces
                    // what is shown, any other status keeps the cached copy.
                    Call<String> call = restService.getEventScreenById(eventScreenId, event.getRev());
                    call.enqueue(new Callback<String>() {
                        @Override
                        public void onResponse(Response<String> response) {
                            try {
                                Log.d(LOGTAG, "getEventDetails http response code: " + response.code());

                                if(response.code() == 200){
                                    Toast.makeText(getActivity(), "EQEvent details updated", Toast.LENGTH_SHORT).show();
                                    // The new body is cached before parsing, so the next resume
                                    // shows it even if the display steps below fail.
                                    saveEventToSharedPreferences(response.body());
                                    Gson gson = new Gson();
                                    event = gson.fromJson(response.body(), EQEvent.class);
                                    try{
                                        event.displayMetrics = new DisplayMetrics();
                                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(event.displayMetrics);
                                    }catch (Exception e){
                                        Log.w(LOGTAG, e.toString());
                                    }
                                    setUIElements(event);
                                    updateNavDrawerImage();
                                }
                            } catch (Exception e) {
                                Log.e(LOGTAG, "onResponse EVENT_SCREEN", e);
                            }finally {
                                if (progressDialog != null)
                                    progressDialog.dismiss();
                            }

                        }

                        @Override
                        public void onFailure(Throwable t) {
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            Log.e(LOGTAG, "onActivityCreated", t);
                        }
                    });
                }else{
                    Log.e(LOGTAG, "OnActivityCreated");
                    if(progressDialog != null)
                        progressDialog.dismiss();
                }
            }
        }catch (Exception e1){
            Log.e(LOGTAG, "onActivityCreated EQEventFragment ", e1);
            if(progressDialog != null)
                progressDialog.dismiss();
        }finally {
            if(progressDialog != null)
                progressDialog.dismiss();
        }

    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onPause() {
        // Removed before pausing, so a config broadcast that arrives while paused starts no fetch.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(configLoadedReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOGTAG, this.getClass().getName() + " destroyed");
    }



    /**
     * Requests the event screen with an empty rev behind a cancellable progress dialog, and on a
     * 200 answer caches, parses and shows the event. On any other status the event already held,
     * if any, is shown again. Without an API base URL nothing is sent.
     */
    public void fetchInitialUpdate(){
        // The config broadcast and the config callback both ask for a fetch: one already loading
        // (its dialog showing) is not started again, so no dialog is left behind.
        if(progressDialog != null && progressDialog.isShowing())
            return;
        if(EQSettings.getInstance().getApiBaseUrl() != null){
            // Cancelling the dialog closes it but does not stop the request.
            progressDialog = ProgressDialog.show(getActivity(), "", "Loading EQEvent Details....", true, true,
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            progressDialog.dismiss();
                        }
                    }
            );

            EQApiMethods restService = EQRestClient.getClient(EQSettings.getInstance().getApiBaseUrl());
            String eventScreenId = EQSettings.getInstance().getEventScreenId();
            Call<String> call = restService.getEventScreenById(eventScreenId ,"");
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Response<String> response) {
                    try {
                        if(response.code() == 200){
                            saveEventToSharedPreferences(response.body());
                            Gson gson = new Gson();
                            event = gson.fromJson(response.body(), EQEvent.class);
                            try {
                                event.displayMetrics = new DisplayMetrics();
                                getActivity().getWindowManager().getDefaultDisplay().getMetrics(event.displayMetrics);

                            } catch (Exception e) {
                                Log.w(LOGTAG, e.toString());
                            }
                        }

                        if(event != null){
                            setUIElements(event);
                            updateNavDrawerImage();
                        }

                    }catch (Exception e){
                        Log.e(LOGTAG, "onSuccess EVENT_SCREEN", e);
                        if(event!=null)
                            setUIElements(event);
                    }finally {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }

                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e(LOGTAG, "onActivityCreated", t);
                    if(progressDialog != null)
                        progressDialog.dismiss();
                    // A network failure offers Retry, which calls this method again, while the
                    // screen is still attached to its activity.
                    if(isAdded())
                        displayAlertDialog();
                }
            });
        }else {
            Log.d(LOGTAG,"APIUrl == null");
            if(progressDialog != null)
                progressDialog.dismiss();
            // Example: onResume with no cache and no URL yet only clears the flag; a swipe
            // afterwards, still with no URL, shows the alert.
            if(isFirstLaunch){
                isFirstLaunch = false;
            }else{
                displayAlertDialog();
            }
        }
    }



    /**
     * Offers Retry, which starts fetchInitialUpdate again before closing this alert, or Cancel,
     * which only closes it. The builder uses getActivity(), so the fragment must be attached.
     */
    public void displayAlertDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage("Unable to retrieve event details.");
        dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface clickedDialog, int which) {
                fetchInitialUpdate();
                clickedDialog.dismiss();
            }
        });
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface clickedDialog, int which) {
                clickedDialog.dismiss();
            }
        });

        dialog.show();
    }



    /**
     * Encodes the current event image as PNG on a new thread, keeping the compression off the main
     * thread, and sends the bytes in the "eventImage" extra of a local "eventDownloaded"
     * broadcast. The quality value 100 is ignored by the lossless PNG format. Any failure, such as
     * a missing image, is printed and nothing is sent.
     */
    public void updateNavDrawerImage(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    long t1 = System.nanoTime();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    event.getImage().compress(Bitmap.CompressFormat.PNG, 100, baos);
                    Intent intent = new Intent("eventDownloaded");
                    intent.putExtra("eventImage", baos.toByteArray());
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    long t2 = System.nanoTime();
                    // Elapsed time in whole milliseconds: 35,400,000 ns divided by 1,000,000 gives
                    // 35 ms.
                    Log.d(LOGTAG, "updateNavDrawerImage took " + (t2-t1)/1000000 + " ms");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }


}
