/* Stand-in for Google Maps' SupportMapFragment (play-services-maps): a support Fragment whose view
 * is a plain surface (no map is drawn), and whose GoogleMap getMapAsync hands over once the view
 * exists. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mWaiting = new ArrayList<OnMapReadyCallback>();
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View surface = new View(inflater.getContext());
        surface.setBackgroundColor(0xffe8e4dc);
        mMap = new GoogleMap(surface);
        for (OnMapReadyCallback callback : mWaiting) {
            handOver(callback);
        }
        mWaiting.clear();
        return surface;
    }

    @Override
    public void onDestroyView() {
        mMap.release();
        mMap = null;
        super.onDestroyView();
    }

    /** The callback runs on the main looper. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMap == null) {
            mWaiting.add(callback);
        } else {
            handOver(callback);
        }
    }

    private void handOver(final OnMapReadyCallback callback) {
        final GoogleMap map = mMap;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
