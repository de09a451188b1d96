/* Stand-in for Google Maps' GoogleMap (play-services-maps). No map is drawn (a renderer is not
 * rebuilt); the map keeps its markers, lines, padding and camera, which moves on animateCamera
 * and when a finger drags its view, telling the camera-change listener. With the my-location
 * layer on it reports the device's position from Android's LocationManager. The world is laid out
 * as in Google's Web Mercator tiles: 256 dp wide at zoom 0, doubling with each zoom level. */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final View mView;
    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;
    private boolean mMyLocationEnabled;
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMyLocationChangeListener mOnMyLocationChangeListener;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            reportMyLocation(location);
        }
    };

    GoogleMap(View view) {
        mView = view;
        mContext = view.getContext();
        // One finger pans the map: the point under it stays under it.
        mView.setOnTouchListener(new View.OnTouchListener() {
            private float mLastX, mLastY;
            private boolean mMoved;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        mMoved = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mMoved = true;
                        double worldSize = tileSize() * Math.pow(2, mCameraPosition.zoom);
                        LatLng target = mCameraPosition.target;
                        double x = worldX(target.longitude) - (event.getX() - mLastX) / worldSize;
                        double y = worldY(target.latitude) - (event.getY() - mLastY) / worldSize;
                        mCameraPosition = new CameraPosition(new LatLng(latitude(y), longitude(x)),
                                mCameraPosition.zoom, mCameraPosition.tilt, mCameraPosition.bearing);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (mMoved) {
                            moveCameraTo(mCameraPosition);
                        }
                        break;
                }
                mLastX = event.getX();
                mLastY = event.getY();
                return true;
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, mMarkers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, mPolylines);
    }

    /** Removes every marker and line. */
    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /** The camera arrives on the main looper's next turn, as at the end of an animation. */
    public void animateCamera(final CameraUpdate update) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                moveCameraTo(update.apply(GoogleMap.this));
            }
        });
    }

    private void moveCameraTo(CameraPosition position) {
        mCameraPosition = position;
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(position);
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    /** The camera's target is the centre of the view less this padding. */
    public void setPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mOnMyLocationChangeListener = listener;
    }

    /**
     * Needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION. On, it reports the device's last fix
     * at once and then every fix the device's providers get.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && !granted(Manifest.permission.ACCESS_FINE_LOCATION)
                && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        if (enabled == mMyLocationEnabled) {
            return;
        }
        mMyLocationEnabled = enabled;
        LocationManager locationManager =
                (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (!enabled) {
            locationManager.removeUpdates(mLocationListener);
            return;
        }
        // The passive provider hears the fixes of every other provider.
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0f,
                mLocationListener, Looper.getMainLooper());
        final Location last = FusedLocationProviderApi.lastKnownLocation(mContext);
        if (last != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    reportMyLocation(last);
                }
            });
        }
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    private void reportMyLocation(Location location) {
        if (mMyLocationEnabled && mOnMyLocationChangeListener != null) {
            mOnMyLocationChangeListener.onMyLocationChange(location);
        }
    }

    private boolean granted(String permission) {
        return mContext.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Called when the map's view goes: the my-location layer stops listening. */
    void release() {
        setMyLocationEnabled(false);
    }

    /** Size of the view less padding; before the first layout, the screen's size stands in. */
    int viewportWidth() {
        int width = mView.getWidth() > 0 ? mView.getWidth() : mContext.getResources().getDisplayMetrics().widthPixels;
        return width - mPaddingLeft - mPaddingRight;
    }

    int viewportHeight() {
        int height = mView.getHeight() > 0 ? mView.getHeight() : mContext.getResources().getDisplayMetrics().heightPixels;
        return height - mPaddingTop - mPaddingBottom;
    }

    /** Width of the world at zoom 0, in pixels. */
    double tileSize() {
        return 256 * mContext.getResources().getDisplayMetrics().density;
    }

    /** Web Mercator: x runs from 0 at 180 W to 1 at 180 E, y from 0 in the north to 1 in the south. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double worldX) {
        return worldX * 360.0 - 180.0;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }
}
