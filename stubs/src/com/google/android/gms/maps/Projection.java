/* Stand-in for Google Maps' Projection (play-services-maps): the part of the world the camera
 * shows in the map's view less its padding. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final VisibleRegion mVisibleRegion;

    Projection(GoogleMap map) {
        double worldSize = map.tileSize() * Math.pow(2, map.getCameraPosition().zoom);
        LatLng target = map.getCameraPosition().target;
        double x = GoogleMap.worldX(target.longitude);
        double y = GoogleMap.worldY(target.latitude);
        // Never quite the whole world's width, so west and east stay apart.
        double halfWidth = Math.min(0.5 - 1e-9, map.viewportWidth() / 2.0 / worldSize);
        double halfHeight = map.viewportHeight() / 2.0 / worldSize;
        LatLng southwest = new LatLng(GoogleMap.latitude(Math.min(1.0, y + halfHeight)),
                GoogleMap.longitude(x - halfWidth));
        LatLng northeast = new LatLng(GoogleMap.latitude(Math.max(0.0, y - halfHeight)),
                GoogleMap.longitude(x + halfWidth));
        mVisibleRegion = new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    public VisibleRegion getVisibleRegion() {
        return mVisibleRegion;
    }
}
