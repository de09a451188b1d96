package com.galsalin.passengerapp.utils;

import com.google.android.gms.maps.model.LatLng;

/**
 * Gives the position between two points for an animation fraction from 0 to 1.
 */
public interface LatLngInterpolator {
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /**
     * Moves in a straight line in latitude and longitude, e.g. fraction 0.5 gives the midpoint.
     */
    class Linear implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lng = (b.longitude - a.longitude) * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }
}
