/*
 * Shows one notification's headline, body, posted time and image. When the notification has
 * coordinates, the image is replaced by a lite-mode map with a marker and a button. The button
 * broadcasts "openMap" with those coordinates. The notification comes from a constructor or,
 * failing that, from the "EQNotification" argument.
 */
package com.calvevel.EQSafety;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvevel.EQSafety.Models.EQNotification;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Non-default constructors need the lint suppression. A fragment recreated through the empty
 * constructor only gets its notification back from arguments, and among these constructors only
 * newInstance sets them.
 */
@SuppressLint("ValidFragment")
public class EQNotificationDetailFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener {

    private static String LOGTAG = "EQNotificationDetailFrg";

    View rootView;

    TextView txtHeadline;
    TextView txtDescription;
    TextView txtPostedOn;

    ImageView imgNotificationImage;
    LinearLayout navLayout;
    Button navToSafetyButton;
    LinearLayout mapContainer;

    public EQNotificationDetailFragment() {
        // Required empty public constructor
    }

    private EQNotification n;
    /**
     * When set, this activity is finished after the navigate broadcast is sent.
     */
    private Activity externalActivity = null;
    public EQNotificationDetailFragment(EQNotification n) {
        this.n = n;
    }
    public EQNotificationDetailFragment(EQNotification n, Activity activity) {
        this.n = n;
        this.externalActivity = activity;
    }

    /**
     * Stores the notification both in the field and in the argument bundle, so a recreated
     * instance can still find it through getArguments.
     */
    public static EQNotificationDetailFragment newInstance(EQNotification n) {
        EQNotificationDetailFragment fragment = new EQNotificationDetailFragment(n);
        Bundle args = new Bundle();
        args.putParcelable("EQNotification", n);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.eq_notification_detail_fragment, container, false);

        txtHeadline = (TextView)rootView.findViewById(R.id.txtTitle);
        txtDescription = (TextView)rootView.findViewById(R.id.txtDescription);
        txtPostedOn = (TextView)rootView.findViewById(R.id.txtPostedOn);

        imgNotificationImage = (ImageView)rootView.findViewById(R.id.imgNotificationImage);
        navLayout = (LinearLayout)rootView.findViewById(R.id.navigationLayout);
        mapContainer = (LinearLayout)rootView.findViewById(R.id.googleMap_container);
        navToSafetyButton = (Button)rootView.findViewById(R.id.nav_to_safety_button);

        // Fall back to the notification passed in the arguments
        if (n == null) {
            if (getArguments() != null) {
                EQNotification data = getArguments().getParcelable("EQNotification");
                if (data != null) n = data;
            }
        }

        // Without coordinates, the map container and button are made INVISIBLE, so they still take
        // up space, and no click listener is attached.
        if (n != null) {
            if (n.getCoordinates() != null) {
                navToSafetyButton.setOnClickListener(this);
            } else {
                mapContainer.setVisibility(View.INVISIBLE);
                navToSafetyButton.setVisibility(View.INVISIBLE);
            }
            Log.d(LOGTAG, "onCreateView() n.getCoords: " + n.getCoordinates());
            populateData(n);// notifications content
        } else {
            Log.w("EQ", "Notification data was null. Cannot populate view");
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void populateData(EQNotification data) {


        txtHeadline.setText(data.getSubject());
        txtDescription.setText(data.getBody());
        // server_ts is in seconds: 1500000000 becomes 1500000000000 ms.
        long postedOnMillis = data.getServer_ts() * 1000;// its need to be in milisecond.
        Date postedOn = new Date(postedOnMillis);
        // Formats with Locale.US month names and a 12-hour clock with an AM/PM marker, in the
        // device's default time zone.
        String formattedPostedOn = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.US).format(postedOn);
        txtPostedOn.setText(formattedPostedOn);
        Bitmap imageBitmap = data.getBitmap();
        // A null bitmap leaves whatever image the layout already shows.
        if (imageBitmap != null) {
            imgNotificationImage.setImageBitmap(imageBitmap);
        }

        if (data.getCoordinates() != null) {
            Log.d(LOGTAG, "populateData() n.getCoords: " + data.getCoordinates());
            // The map replaces the image, and the navigation row holding the button is shown.
            imgNotificationImage.setVisibility(View.GONE);
            navLayout.setVisibility(View.VISIBLE);

            GoogleMapOptions options = new GoogleMapOptions();
            options.liteMode(true);
            options.mapToolbarEnabled(false);
            options.compassEnabled(false);
            options.mapType(GoogleMap.MAP_TYPE_NORMAL);

            MapFragment mMapFragment = MapFragment.newInstance(options);

            // onMapReady is called later and reads n again, so n must still hold the same
            // notification at that point.
            mMapFragment.getMapAsync(this);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.googleMap_container, mMapFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onMapReady(GoogleMap gMap) {
        gMap.getUiSettings().setMapToolbarEnabled(false);
        // With all gestures off, the map acts as a fixed preview.
        gMap.getUiSettings().setAllGesturesEnabled(false);

        // Add marker to MapView with the data from Notification center
        double[] coordinate = n.getCoordinates();
        // The array holds longitude at index 0 and latitude at index 1. So {-88.2, 40.1} becomes
        // LatLng(40.1, -88.2), which the camera then centres at zoom 14.
        LatLng eventLoc = new LatLng(coordinate[1], coordinate[0]);
        gMap.addMarker(new MarkerOptions().position(eventLoc));
        gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(eventLoc, 14));
        gMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {

            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        // This fragment is the click listener only for the navigate button, so other views are
        // ignored.
        if (v == navToSafetyButton) {
            double[] coordinate = n.getCoordinates();

            // Only receivers registered with LocalBroadcastManager for "openMap" in this process
            // get the double[] under "coordinate".
            Intent intent = new Intent("openMap");
            intent.putExtra("coordinate", coordinate);
            LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(intent);
            // Closes the activity passed to the two-argument constructor. Other instances stay on
            // screen.
            if (externalActivity != null) externalActivity.finish();

        }
    }
}
