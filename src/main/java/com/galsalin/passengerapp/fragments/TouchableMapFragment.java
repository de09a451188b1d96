package com.galsalin.passengerapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsalin.passengerapp.activities.MainActivity;
import com.galsalin.passengerapp.utils.TouchableWrapper;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map of activity_main. Its view is the map's own view inside a TouchableWrapper, so that
 * MainActivity hears mapTouched and mapUntouched when a finger goes down on and leaves the map.
 * The host must be a MainActivity; other screens use a plain SupportMapFragment.
 */
public class TouchableMapFragment extends SupportMapFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        TouchableWrapper touchableWrapper = new TouchableWrapper((MainActivity) getActivity());
        touchableWrapper.addView(mapView);
        return touchableWrapper;
    }
}
