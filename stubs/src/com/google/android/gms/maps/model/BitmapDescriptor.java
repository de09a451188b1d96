/* Stand-in for Google Maps' BitmapDescriptor (play-services-maps): the image of a marker, as a
 * drawable resource. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{resourceId=0x" + Integer.toHexString(mResourceId) + "}";
    }
}
