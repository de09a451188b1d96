/* Stand-in for Google Maps' Polyline (play-services-maps): a line the map keeps until it is
 * removed or the map is cleared. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {

    private final Collection<Polyline> mOnMap;
    private final List<LatLng> mPoints;

    /** Stand-in only: the map adds the line to onMap, its list of lines. */
    public Polyline(PolylineOptions options, Collection<Polyline> onMap) {
        mOnMap = onMap;
        mPoints = new ArrayList<LatLng>(options.mPoints);
        onMap.add(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(mPoints);
    }

    public void remove() {
        mOnMap.remove(this);
    }
}
