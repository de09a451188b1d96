/* Stand-in for Google Maps' Polyline (play-services-maps): a line the map keeps until it is
 * removed or the map is cleared. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {

    private final Collection<Polyline> mOnMap;
    private final List<LatLng> mPoints;
    private final float mWidth;
    private final int mColor;

    /** Stand-in only: the map adds the line to onMap, its list of lines. */
    public Polyline(PolylineOptions options, Collection<Polyline> onMap) {
        mOnMap = onMap;
        mPoints = new ArrayList<LatLng>(options.mPoints);
        mWidth = options.mWidth;
        mColor = options.mColor;
        onMap.add(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(mPoints);
    }

    public float getWidth() {
        return mWidth;
    }

    public int getColor() {
        return mColor;
    }

    public void remove() {
        mOnMap.remove(this);
    }
}
