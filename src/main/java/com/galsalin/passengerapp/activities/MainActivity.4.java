package com.galsalin.passengerapp.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Property;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.fragments.DatePickerFragment;
import com.galsalin.passengerapp.fragments.DateTimePickerFragment;
import com.galsalin.passengerapp.fragments.FindAddressFragment;
import com.galsalin.passengerapp.fragments.TimePickerFragment;
import com.galsalin.passengerapp.fragments.TimelyBookingDurationDialogFragment;
import com.galsalin.passengerapp.services.GetBraintreeCustomerService;
import com.galsalin.passengerapp.services.GetStripeCardsService;
import com.galsalin.passengerapp.utils.LatLngInterpolator;
import com.galsalin.passengerapp.utils.Utils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the map, the navigation drawer and booking inputs, and receives callbacks from the
 * address, date, time and duration pickers.
 */
public class MainActivity extends AppCompatActivity
        implements OnMapReadyCallback,
        ActivityCompat.OnRequestPermissionsResultCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        FindAddressFragment.OnResultAddressSelectedListener,
        DatePickerFragment.OnDateSelectedListener,
        TimePickerFragment.OnTimeSelectedListener,
        DateTimePickerFragment.OnDateTimeSelectedListener,
        TimelyBookingDurationDialogFragment.OnTimelyBookingDurationDialogFragmentInteractionListener {

    private String carType;

    /**
     * Static, so the one client is shared with other code that reads the last location.
     */
    public static GoogleApiClient mGoogleApiClient;

    // slide menu items
    private ListView mDrawerList;
    private DrawerLayout mDrawerLayout;
    private RelativeLayout mainActivity_leftDrawer;
    private ActionBarDrawerToggle mDrawerToggle;

    private GetBraintreeCustomerResultReceiver getBraintreeCustomerResultReceiver;
    private GetStripeCardsResultReceiver getStripeCardsResultReceiver;

    Address currentCameraAddress;
    private GoogleMap mMap;
    LatLngInterpolator interpolator;
    /**
     * Holds markers only for drivers of the selected car type, keyed by DriverId.
     */
    HashMap<Integer, Marker> driverMarkers;

    String paymentModel, paymentMethod;
    int timelyMinutesBooked;

    ImageView imageView_paymentMethodIcon;
    TextView textView_pickupTime, textView_paymentMethodText;
    boolean updateDriverData, isAdvancedJobSet;
    ProgressBar progressBar_circle;
    LinearLayout linearLayout_paymentMethod;
    ImageButton imageButton_checkOrderAvailability;
    private void selectItem(int position) {

        // uncheck the selected item, then close the drawer
        mDrawerList.setItemChecked(position, false);
        mDrawerLayout.closeDrawer(mainActivity_leftDrawer);
        // Positions 0 and 1 depend on login state, shown by Utils.getClientId() being non-null.
        // Positions outside 0..4 leave mClass null and open nothing.
        Class mClass = null;
        switch (position) {
            case 0:
                if (Utils.getClientId() != null)
                    mClass = ProfileActivity.class;
                else
                    mClass = LoginActivity.class;
                break;
            case 1:
                if (Utils.getClientId() != null)
                    mClass = BraintreeActivity.class;
                else
                    mClass = ContactUsActivity.class;
                break;
            case 2:
                mClass = RecentOrdersActivity.class;
                break;
            case 3:
                mClass = ContactUsActivity.class;
                break;
            case 4:
                mClass = ShareActivity.class;
                break;

            default:
                break;
        }
        if (mClass != null) {
            Intent intent = new Intent(this, mClass);
            if (mClass.equals(RecentOrdersActivity.class)) {
                // Request codes 7, 77, 999 and 888 tell the results of these screens apart when
                // they return. ContactUs and Share are started without a result.
                startActivityForResult(intent, 7);
            } else if (mClass.equals(BraintreeActivity.class)) {
                // Tells BraintreeActivity it was opened from the drawer rather than from a booking
                // flow.
                intent.putExtra("isActivityOpenedFromNavigationMenu", true);
                startActivityForResult(intent, 77);
            } else if (mClass.equals(ProfileActivity.class)) {
                startActivityForResult(intent, 999);
            } else if (mClass.equals(LoginActivity.class)) {
                startActivityForResult(intent, 888);
            } else
                startActivity(intent);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes rotation and other configuration changes to the toggle so the drawer indicator is
        // laid out again.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    public void showCarsOfSelectedType(JSONObject payloadJsonObject) {

        // The timely price is recalculated on every call, before the payload is checked, so it
        // runs even when no drivers come back. paymentModel must be non-null here.
        if (paymentModel.equals("Timely"))
            calculateTimelyPrice(timelyMinutesBooked);
        try {
            // org.json's getString returns the text "null" for a JSON null, so this treats an
            // explicit null list like a missing payload. A missing "NearestDrivers" key throws
            // JSONException, which is caught below and leaves the screen unchanged.
            if (payloadJsonObject != null && !payloadJsonObject.getString("NearestDrivers").equals("null")) {

                // While the circular progress bar is showing, no markers or pickup text are
                // updated at all.
                if (progressBar_circle.getVisibility() != View.VISIBLE) {
                    imageButton_checkOrderAvailability.setVisibility(View.VISIBLE);

                    JSONArray driverTypes = payloadJsonObject.getJSONArray("NearestDriversByType");

                    boolean isDriverOfSelectedTypeAvailable = false;
                    for (int i = 0; i < driverTypes.length(); i++) {
                        JSONObject driversByType = driverTypes.getJSONObject(i);

                        // The type match ignores case, but the icon choice further down uses exact
                        // equals. A case-only difference therefore still shows drivers, with the
                        // default car icon.
                        if (driversByType.getString("VehicleTypeText").equalsIgnoreCase(carType)) {
                            isDriverOfSelectedTypeAvailable = true;

                            final JSONArray drivers = driversByType.getJSONArray("nearestDriverList");
                            for (int j = 0; j < drivers.length(); j++) {
                                JSONObject driver = drivers.getJSONObject(j);
                                String driverCoordsString = driver.getString("LastKnownLatLon");
                                // LastKnownLatLon is expected as "lat,lon", with latitude first.
                                String[] coords = driverCoordsString.split(",");
                                LatLng coordsLatLng = new LatLng(Double.valueOf(coords[0]), Double.valueOf(coords[1]));
                                // Markers are keyed by DriverId, so each driver keeps one marker
                                // across polls and gets animated rather than re-added.
                                Marker marker = driverMarkers.get(driver.getInt("DriverId"));
                                if (marker != null) {
                                    // The marker moves only when both latitude and longitude
                                    // differ from its current position; a change in just one
                                    // coordinate leaves it where it is. It is rotated to the new
                                    // bearing before the animation starts.
                                    if (marker.getPosition().latitude != coordsLatLng.latitude && marker.getPosition().longitude != coordsLatLng.longitude) {
                                        final double bearing = calculateBearing(marker.getPosition(), coordsLatLng);
                                        marker.setRotation((float) bearing);
                                        animateMarker(marker, coordsLatLng, interpolator);
                                    }

                                } else {
                                    if (carType.equals("MiniBus") || carType.equals("Coach") || carType.equals("SmallVan") || carType.equals("MediumVan") || carType.equals("LargeVan") || carType.equals("GiantVan")) {
                                        marker = mMap.addMarker(new MarkerOptions()
                                                .position(coordsLatLng)
                                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.van_group))
                                                .flat(true)
                                                .anchor(0.5f, 0.5f));
                                    } else if (carType.equals("MPV") || carType.equals("ExecutiveMPV") || carType.equals("MPV7")) {
                                        marker = mMap.addMarker(new MarkerOptions()
                                                .position(coordsLatLng)
                                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.mpv_group))
                                                .flat(true)
                                                .anchor(0.5f, 0.5f));
                                    } else if (carType.equals("ExecutiveCar") || carType.equals("LuxuryCar") || carType.equals("PrestigeCar")) {
                                        marker = mMap.addMarker(new MarkerOptions()
                                                .position(coordsLatLng)
                                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.executive_group))
                                                .flat(true)
                                                .anchor(0.5f, 0.5f));
                                    } else {
                                        marker = mMap.addMarker(new MarkerOptions()
                                                .position(coordsLatLng)
                                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.car_group))
                                                .flat(true)
                                                .anchor(0.5f, 0.5f));
                                    }
                                    driverMarkers.put(driver.getInt("DriverId"), marker);
                                }
                            }
                            // drop markers of drivers that are no longer in the list
                            List<Integer> markersToRemove = new ArrayList<Integer>();
                            // Keys are collected first and removed afterwards, because removing
                            // from driverMarkers while iterating its keySet would throw
                            // ConcurrentModificationException. Each key is checked against every
                            // driver, so the cost is markers times drivers.
                            for (Integer key : driverMarkers.keySet()) {
                                boolean remove = true;
                                for (int j = 0; j < drivers.length(); j++) {
                                    JSONObject driver = drivers.getJSONObject(j);
                                    if (driver.getInt("DriverId") == key)
                                        remove = false;
                                }
                                if (remove)
                                    markersToRemove.add(key);
                            }
                            for (int k = 0; k < markersToRemove.size(); k++) {
                                // Marker.remove() takes the marker off the map; dropping it from
                                // the HashMap alone would leave it drawn.
                                driverMarkers.get(markersToRemove.get(k)).remove();
                                driverMarkers.remove(markersToRemove.get(k));
                            }

                        }


                    }
                    if (isDriverOfSelectedTypeAvailable) {
                        // ETA is divided by 60 and rounded up, so 130 shows "3 Min", 60 shows "1
                        // Min" and 0 shows "0 Min".
                        int minutes = (int) Math.ceil(Double.valueOf(payloadJsonObject.getString("ETA")) / 60);
                        textView_pickupTime.setText(String.valueOf(minutes) + " Min");
                    } else {
                        // Clearing through the iterator lets entries go while iterating. Each
                        // marker is removed from the map first, so no orphaned marker stays
                        // visible.
                        Iterator<Map.Entry<Integer, Marker>> iterator = driverMarkers.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<Integer, Marker> pair = iterator.next();
                            pair.getValue().remove();
                            iterator.remove();
                        }
                        switch (carType) {
                            case "Car":
                                textView_pickupTime.setText(String.valueOf(getResources().getString(R.string.car) + " not available"));
                                break;
                            case "MiniBus":
                                textView_pickupTime.setText(String.valueOf(getResources().getString(R.string.minibus) + " not available"));
                                break;
                            case "Coach":
                                textView_pickupTime.setText(String.valueOf(getResources().getString(R.string.car) + " not available"));
                                break;

                            case "MediumVan":
                                textView_pickupTime.setText(String.valueOf(getResources().getString(R.string.mediumvan) + " not available"));
                                break;
                            case "SmallVan":
                                textView_pickupTime.setText(String.valueOf(getResources().getString(R.string.smallvan) + " not available"));
                                break;
                            case "LargeVan":
                                textView_pickupTime.setText(String.valueOf(getResources().getString(R.string.largevan) + " not available"));
                                break;

                            case "MotorCycle":
                                textView_pickupTime.setText(String.valueOf(getResources().getString(R.string.motorcycle) + " not available"));
                                break;
                            case "NanoCar":
                                textView_pickupTime.setText(String.valueOf(getResources().getString(R.string.nanocar) + " not available"));
                                break;
                            case "TukTuk":
                                textView_pickupTime.setText(String.valueOf(getResources().getString(R.string.tuktuk) + " not available"));
                                break;

                            case "MPV":
                                textView_pickupTime.setText(String.valueOf(getResources().getString(R.string.mpv) + " not available"));
                                break;
                            case "ExecutiveMPV":
                                textView_pickupTime.setText(String.valueOf(getResources().getString(R.string.execmpv) + " not available"));
                                break;
                            case "EstateCar":
                                textView_pickupTime.setText(String.valueOf(getResources().getString(R.string.estate) + " not available"));
                                break;
                            case "MPV7":
                                textView_pickupTime.setText(String.valueOf(getResources().getString(R.string.mpv7) + " not available"));
                                break;

                            case "GiantVan":
                                textView_pickupTime.setText(String.valueOf(getResources().getString(R.string.giantvan) + " not available"));
                                break;
                            case "PrestigeCar":
                                textView_pickupTime.setText(String.valueOf(getResources().getString(R.string.prestigeCar) + " not available"));
                                break;
                            case "ExecutiveCar":
                                textView_pickupTime.setText(String.valueOf(getResources().getString(R.string.exec) + " not available"));
                                break;
                            case "BlackCab":
                                textView_pickupTime.setText(String.valueOf(getResources().getString(R.string.blackcab) + " not available"));
                                break;
                            case "LuxuryCar":
                                textView_pickupTime.setText(String.valueOf(getResources().getString(R.string.lux) + " not available"));
                                break;
                            default:
                                textView_pickupTime.setText(String.valueOf("No Driver"));
                                break;
                        }
                        // With an advanced job set the button stays visible. Otherwise it is GONE
                        // while the progress bar shows, and INVISIBLE, which keeps its layout
                        // space, when idle.
                        if (isAdvancedJobSet)
                            imageButton_checkOrderAvailability.setVisibility(View.VISIBLE);
                        else if (progressBar_circle.getVisibility() == View.VISIBLE)
                            imageButton_checkOrderAvailability.setVisibility(View.GONE);
                        else
                            imageButton_checkOrderAvailability.setVisibility(View.INVISIBLE);

                    }
                }
            } else {
                Iterator<Map.Entry<Integer, Marker>> iterator = driverMarkers.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Integer, Marker> pair = iterator.next();
                    pair.getValue().remove();
                    iterator.remove();
                }

                textView_pickupTime.setText(String.valueOf("No Driver"));
                if (isAdvancedJobSet)
                    imageButton_checkOrderAvailability.setVisibility(View.VISIBLE);
                else if (progressBar_circle.getVisibility() == View.VISIBLE)
                    imageButton_checkOrderAvailability.setVisibility(View.GONE);
                else
                    imageButton_checkOrderAvailability.setVisibility(View.INVISIBLE);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showSelectedPaymentMethod() {

        if (Utils.defaultPaymentMethod != null) {
            // Only "Cash", "Account" and "Stripe" are recognised. Anything else, or null, is
            // rewritten to "Cash", so the stored default always ends up with a value.
            if (Utils.defaultPaymentMethod.equals("Cash")) {
                linearLayout_paymentMethod.setVisibility(View.VISIBLE);
                imageView_paymentMethodIcon.setImageResource(R.drawable.if_cash);
                textView_paymentMethodText.setText("Cash");
                textView_paymentMethodText.setTextColor(Color.BLACK);
            } else if (Utils.defaultPaymentMethod.equals("Account")) {
                linearLayout_paymentMethod.setVisibility(View.VISIBLE);
                imageView_paymentMethodIcon.setImageResource(R.drawable.if_cash);
                textView_paymentMethodText.setText("Cash");
                textView_paymentMethodText.setTextColor(Color.BLACK);
                Utils.defaultPaymentMethod = "Cash";
            } else if (Utils.defaultPaymentMethod.equals("Stripe")) {
                // When logged in, the card lookup runs as a service and reports to the result
                // receiver. The payment row is not updated here in that case.
                if (Utils.getClientId() != null) {
                    if ("Stripe".equals("Braintree")) {
                        Intent intent = new Intent(this, GetBraintreeCustomerService.class);
                        intent.putExtra("com.galsalin.passengerapp.RECEIVER", getBraintreeCustomerResultReceiver);
                        startService(intent);
                    } else if ("Stripe".equals("Stripe")) {
                        Intent intent = new Intent(this, GetStripeCardsService.class);
                        intent.putExtra("com.galsalin.passengerapp.RECEIVER", getStripeCardsResultReceiver);
                        startService(intent);
                    }
                } else {
                    linearLayout_paymentMethod.setVisibility(View.VISIBLE);
                    imageView_paymentMethodIcon.setImageResource(R.drawable.if_cash);
                    textView_paymentMethodText.setText("Cash");
                    textView_paymentMethodText.setTextColor(Color.BLACK);
                    Utils.defaultPaymentMethod = "Cash";
                }
            } else {
                Utils.defaultPaymentMethod = "Cash";
                linearLayout_paymentMethod.setVisibility(View.VISIBLE);
                imageView_paymentMethodIcon.setImageResource(R.drawable.if_cash);
                textView_paymentMethodText.setText("Cash");
                textView_paymentMethodText.setTextColor(Color.BLACK);
            }
        } else {
            Utils.defaultPaymentMethod = "Cash";
            linearLayout_paymentMethod.setVisibility(View.VISIBLE);
            imageView_paymentMethodIcon.setImageResource(R.drawable.if_cash);
            textView_paymentMethodText.setText("Cash");
            textView_paymentMethodText.setTextColor(Color.BLACK);
        }

        // paymentMethod mirrors the default after any rewrite above. For a logged-in Stripe user
        // it stays "Stripe".
        paymentMethod = Utils.defaultPaymentMethod;
    }

    /**
     * The screen is restored and nearest-driver polling restarted before rating.
     * currentCameraAddress must be non-null, or this throws before the rating is sent.
     */
    public void onArrivalInfoCompleteButtonClicked(float rating) {
        restoreScreen();
        startGetNearestDriversAlarmManager(currentCameraAddress.getLatitude(), currentCameraAddress.getLongitude());

        rateDriver(rating);
        updateDriverData = true;
        finish();
    }


    @Override
    public void onConnected(Bundle connectionHint) {
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Returns null if neither fine nor coarse location is granted; either one is enough. It can
     * also be null when the fused provider has no fix yet.
     */
    public Location getLastKnownLocation() {
        // In some rare situations, this can be null.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        // Uses the shared static client, which must already be connected.
        return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Animates the marker from its current position to finalPosition using the given interpolator.
     */
    public void animateMarker(final Marker marker, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator) {

        TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                // fraction runs from 0 to 1; the interpolator decides the path between the two
                // points.
                return latLngInterpolator.interpolate(fraction, startValue, endValue);
            }
        };
        // Property.of looks up getPosition/setPosition on Marker by the name "position", so the
        // animator drives the marker's real position.
        Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
        ObjectAnimator animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, finalPosition);
        // Each move animates over 10000 ms. A new poll for the same marker starts another animator
        // from wherever the marker currently is.
        animator.setDuration(10000);
        animator.start();
    }

    /**
     * Returns the angle from startPoint to endPoint in degrees, used as the marker rotation.
     */
    public double calculateBearing(LatLng startPoint, LatLng endPoint) {
        double lat1 = Math.cos(startPoint.latitude);
        double lat2 = Math.sin(endPoint.latitude);
        double lat3 = Math.sin(startPoint.latitude);
        double lat4 = Math.cos(endPoint.latitude);
        double lng = Math.cos(endPoint.longitude - startPoint.longitude);
        double lng1 = Math.cos(startPoint.latitude) * Math.sin(endPoint.longitude - startPoint.longitude);
        double X = lat1 * lat2 - lat3 * lat4 * lng;
        double Y = lng1;
        // atan2 returns -180..180 degrees once converted, so the returned rotation lies in
        // -270..90. For example, X = 0 and Y > 0 gives 0, returned as -90.
        double bearing = Math.atan2(X, Y);
        bearing = Math.toDegrees(bearing);
        return bearing - 90;
    }

    public void showTimelyBookingDurationDialog()
    {
        android.support.v4.app.DialogFragment newFragment = TimelyBookingDurationDialogFragment.newInstance();
        // The tag lets the fragment manager find this dialog again.
        newFragment.show(getSupportFragmentManager(), "timelyBookingDuration");
    }

}
