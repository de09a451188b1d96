/* Stand-in for Google Maps' CameraUpdateFactory (play-services-maps). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Builds updates worked out only when the map applies them; the zoom one keeps the camera's tilt
 * and bearing.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                CameraPosition current = map.getCameraPosition();
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        };
    }

    /**
     * Centres the bounds, unrotated and untilted, at the largest zoom that fits them into the map's
     * view less its padding and padding pixels on each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                double west = GoogleMap.worldX(bounds.southwest.longitude);
                double east = GoogleMap.worldX(bounds.northeast.longitude);
                if (east < west) {
                    east += 1.0;
                }
                double north = GoogleMap.worldY(bounds.northeast.latitude);
                double south = GoogleMap.worldY(bounds.southwest.latitude);
                // Before layout this uses the screen's size, where Google Maps throws an
                // IllegalStateException.
                double width = map.viewportWidth() - 2 * padding;
                double height = map.viewportHeight() - 2 * padding;
                double scale = Math.min(width / (east - west), height / (south - north));
                float zoom = (float) (Math.log(scale / map.tileSize()) / Math.log(2));
                zoom = Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, zoom));
                LatLng center = new LatLng(GoogleMap.latitude((north + south) / 2),
                        GoogleMap.longitude((west + east) / 2));
                return new CameraPosition(center, zoom, 0f, 0f);
            }
        };
    }
}
