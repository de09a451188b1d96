/* Stand-in for Google Maps' Marker (play-services-maps): a marker the map keeps until it is
 * removed or the map is cleared. */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> mOnMap;
    private LatLng mPosition;
    private float mRotation;
    private final BitmapDescriptor mIcon;
    private final boolean mFlat;
    private final float mAnchorU;
    private final float mAnchorV;

    /** Stand-in only: the map adds the marker to onMap, its list of markers. */
    public Marker(MarkerOptions options, Collection<Marker> onMap) {
        if (options.mPosition == null) {
            throw new IllegalArgumentException("Marker position must be set");
        }
        mOnMap = onMap;
        mPosition = options.mPosition;
        mIcon = options.mIcon;
        mFlat = options.mFlat;
        mAnchorU = options.mAnchorU;
        mAnchorV = options.mAnchorV;
        onMap.add(this);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public void remove() {
        mOnMap.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{position=" + mPosition + ", rotation=" + mRotation + ", icon=" + mIcon
                + ", flat=" + mFlat + ", anchor=(" + mAnchorU + "," + mAnchorV + ")}";
    }
}
