package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' MapFragment, written from this app's calls: a fragment with a plain
 * view (no map tiles) that, once its view is made, hands its GoogleMap on the main thread to every
 * callback given to getMapAsync, before or after.
 */
public class MapFragment extends Fragment {

    private final GoogleMap googleMap = new GoogleMap();
    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();
    /**
     * Kept but never read, where Google Maps applies these options to its map.
     */
    private GoogleMapOptions options = new GoogleMapOptions();
    private boolean viewCreated;

    public static MapFragment newInstance(GoogleMapOptions options) {
        MapFragment fragment = new MapFragment();
        fragment.options = options;
        return fragment;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callbacks.add(callback);
        if (viewCreated)
            deliverMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewCreated = true;
        deliverMap();
        // A blank FrameLayout drawing no map, unlike Google Maps' tiled map view.
        View view = new FrameLayout(inflater.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCreated = false;
    }

    private void deliverMap() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                while (viewCreated && !callbacks.isEmpty())
                    callbacks.remove(0).onMapReady(googleMap);
            }
        });
    }
}
