/*
 * Shows one ride order on a map and keeps it current by polling. The order's fields come from the
 * launching Intent; the first my-location fix after the map is ready zooms to the pickup, asks for
 * directions and arms a one-shot alarm that starts TrackDriverToPickupService. Each reply reaches
 * TrackDriverToPickupResultReceiver, which moves an animated driver marker, fills the driver card
 * and switches panels by order state, then either re-arms the alarm or lets polling end.
 * Cancelling takes two service round trips: a fee lookup confirmed in a dialog, then the cancel
 * itself, followed by one more poll to show the new state. All five result receivers are built in
 * onCreate on main-thread Handlers, so their callbacks change views and the map directly.
 */
package com.galsalin.passengerapp.activities;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.util.Property;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.services.CancelOrderService;
import com.galsalin.passengerapp.services.CheckCancelFeeService;
import com.galsalin.passengerapp.services.GetDriverProfileImageService;
import com.galsalin.passengerapp.services.GetGoogleDirectionService;
import com.galsalin.passengerapp.services.RateDriverService;
import com.galsalin.passengerapp.services.TrackDriverToPickupService;
import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.DirectionsJSONParser;
import com.galsalin.passengerapp.utils.LatLngInterpolator;
import com.galsalin.passengerapp.utils.PermissionUtils;
import com.galsalin.passengerapp.utils.RecentOrdersItem;
import com.galsalin.passengerapp.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * This is static and reassigned in each onCreate, so the most recently created activity's
     * receiver is the one reachable through the class. onDestroy clears it, so a closed screen is
     * not kept reachable through it.
     */
    public static TrackDriverToPickupResultReceiver trackDriverToPickupResultReceiver;
    /**
     * The other four receivers are per-instance fields, each put under Constants.RECEIVER in the
     * Intent for the service whose reply it handles.
     */
    GetDriverProfileImageResultReceiver getDriverProfileImageResultReceiver;
    GetGoogleDirectionsResultReceiver getGoogleDirectionsResultReceiver;
    CancelOrderResultReceiver cancelOrderResultReceiver;
    CheckCancelFeeResultReceiver checkCancelFeeResultReceiver;

    /**
     * Null until onMapReady; moveToPickupLocation, which starts the first poll, does nothing while
     * it is null.
     */
    private GoogleMap mMap;

    /**
     * Matches the runtime-permission request in updateMyLocation with onRequestPermissionsResult.
     * REQUEST_CHECK_SETTINGS below has the same value, 1, but it belongs to the location-settings
     * resolution, whose answer comes through onActivityResult, so the two never meet in one
     * callback.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    protected static final int REQUEST_CHECK_SETTINGS = 0x1;
    /**
     * Static, so it is shared by every instance: true between onResume and onPause, and readable
     * through isActivityVisible without a reference to the screen.
     */
    private static boolean activityVisible;

    LinearLayout linearLayout_mainSelectedDriverInfo;
    LinearLayout linearLayout_pickupDropoffLocation;
    LinearLayout linearLayout_dropoffLocation;
    LinearLayout linearLayout_driverInfo;
    LinearLayout linearLayout_feedback;
    LinearLayout linearLayout_cancelOrder;
    LinearLayout linearLayout_callDriverCancelOrder;
    LinearLayout linearLayout_rebookOrder;
    LinearLayout linearLayout_generalPickupView;
    LinearLayout linearLayout_generalDropoffView;
    LinearLayout linearLayout_callDriver;

    RelativeLayout relativeLayout_general;

    Toolbar toolbar;

    public static Boolean isVisible = false;

    TextView textView_mainDriverBadgeNumberTitle, textView_mainDriverBadgeNumber, textView_mainDriverName, textView_mainVehicleBrand, textView_mainVehicleRegNumber, textView_driverRating, textView_pickupLocationAddress, textView_pickupLocationPostCode, textView_dropoffLocationAddress, textView_dropoffLocationPostCode, textView_orderStatus, textView_liveETA, textView_orderFinalFareValue, textView_arrivalInfoRateJourney, textView_paymentType;

    RatingBar ratingBar_orderRating;

    Button button_emailFeedback, button_submitRating;

    ImageView imageView_profileImage;

    GoogleApiClient mGoogleApiClient;

    /**
     * Set to 1 by the allocated and in-progress branch of the tracking receiver and back to 0 by
     * the complete, cancelled, no-drivers and no-show branches.
     */
    private int currentPassengerStatus = 0;

    /**
     * Progress dialog created by cancelOrder; every place that dismisses it checks for null first,
     * because it exists only after a cancel has been confirmed.
     */
    private ProgressDialog dlg;

    /**
     * Filled once in onCreate from the Intent extras; its order id and lat/long texts feed the
     * tracking, directions, cancel and rating requests.
     */
    RecentOrdersItem currentItem;
    /**
     * Null when the Intent's lat/long text holds Unknown; each marker, camera move, rebook and
     * tracking extra that uses these checks for null first.
     */
    LatLng pickupLocationLatLng;
    LatLng dropoffLocationLatLng;
    /**
     * The single route line on the map; it is removed before each redraw, so repeated directions
     * replies or tracking results never stack lines.
     */
    Polyline fromToPolyline;
    /**
     * driverMarker is built from the first driver fix and set back to null by the complete,
     * cancelled, no-drivers and no-show branches, so a later fix builds a fresh marker with the
     * icon for that vehicle type.
     */
    Marker driverMarker, pickupLocationMarker, dropoffLocationMarker;
    /**
     * Shared by every animateMarker call to blend the driver marker between its old and new
     * position.
     */
    LatLngInterpolator interpolator = new LatLngInterpolator.Linear();

    SupportMapFragment mapFragment;

    /**
     * Options of the last route ParserTask built; they stay after drawing so drawTrackPolyline can
     * put the route back after the map has been cleared.
     */
    PolylineOptions lineOptions;

    private LatLng myCurrentLocationLatLng;

    /**
     * True until moveToPickupLocation has run with a ready map, so only the first my-location fix
     * zooms to the pickup and starts polling.
     */
    boolean showMyLocation = true;

    /**
     * Empty until a tracking reply supplies DriverMobile; the call button tests for the empty
     * string before dialling.
     */
    String driverMobile = "";

    /**
     * From the isCurrentlyOngoing extra, false when absent; on completion it decides between
     * showing the Complete text with rebooking and hiding both.
     */
    boolean isCurrentlyOngoingJob = false;

    /**
     * Returns the flag set by activityResumed and cleared by activityPaused, which onResume and
     * onPause call; being static, it reflects whichever instance resumed or paused last.
     */
    public static boolean isActivityVisible() {
        return activityVisible;
    }//end of isActivityVisible

    public static void activityResumed() {
        activityVisible = true;
    }//end of activityResumed

    public static void activityPaused() {
        activityVisible = false;
    }//end of activityPaused

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        isCurrentlyOngoingJob = getIntent().getBooleanExtra("isCurrentlyOngoing", false);

        // Every later request reads these values, so each extra is copied into one item here;
        // getStringExtra gives null for an extra that is absent.
        currentItem = new RecentOrdersItem();
        currentItem.setOrderId(getIntent().getStringExtra("orderId"));
        currentItem.setFromLocation(getIntent().getStringExtra("fromLocation"));
        currentItem.setFromLocationPostcode(getIntent().getStringExtra("fromLocationPostcode"));
        currentItem.setFromLocationLatLong(getIntent().getStringExtra("fromLocationLatLong"));
        currentItem.setToLocation(getIntent().getStringExtra("toLocation"));
        currentItem.setToLocationPostcode(getIntent().getStringExtra("toLocationPostcode"));
        currentItem.setToLocationLatLong(getIntent().getStringExtra("toLocationLatLong"));
        currentItem.setState(getIntent().getStringExtra("orderState"));
        currentItem.setRating(getIntent().getStringExtra("rating"));
        currentItem.setTotalPrice(getIntent().getStringExtra("totalPrice"));
        currentItem.setPaymentType(getIntent().getStringExtra("paymentType"));

        // The LatLong extras are "lat,lng" text with Unknown for a missing value: "51.5,-0.12"
        // splits into two parts and becomes LatLng(51.5, -0.12), while "Unknown,Unknown" leaves
        // the pickup null. The text must hold a comma, since index 1 is read directly.
        String[] fromLocationLatLong = currentItem.getFromLocationLatLong().split(",");
        if (!fromLocationLatLong[0].equals("Unknown") && !fromLocationLatLong[1].equals("Unknown")) {
            pickupLocationLatLng = new LatLng(Double.valueOf(fromLocationLatLong[0]), Double.valueOf(fromLocationLatLong[1]));
        } else {
            pickupLocationLatLng = null;
        }

        // Same parsing for the drop-off, with the Unknown test ignoring case; a null drop-off
        // later means no directions request and a drop-off of 0,0 in a rebook result.
        String[] toLocationLatLong = currentItem.getToLocationLatLong().split(",");
        if (!toLocationLatLong[0].equalsIgnoreCase("Unknown") && !toLocationLatLong[1].equalsIgnoreCase("Unknown")) {
            dropoffLocationLatLng = new LatLng(Double.valueOf(toLocationLatLong[0]), Double.valueOf(toLocationLatLong[1]));
        } else {
            dropoffLocationLatLng = null;
        }

        getSupportActionBar().setTitle("Order " + currentItem.getOrderId());

        relativeLayout_general = (RelativeLayout) findViewById(R.id.relativeLayout_general);
        linearLayout_mainSelectedDriverInfo = (LinearLayout) findViewById(R.id.linearLayout_mainSelectedDriverInfo);
        linearLayout_dropoffLocation = (LinearLayout) findViewById(R.id.linearLayout_dropoffLocation);
        linearLayout_generalPickupView = (LinearLayout) findViewById(R.id.linearLayout_generalPickupView);
        linearLayout_generalDropoffView = (LinearLayout) findViewById(R.id.linearLayout_generalDropoffView);
        linearLayout_pickupDropoffLocation = (LinearLayout) findViewById(R.id.linearLayout_pickupDropoffLocation);
        linearLayout_callDriverCancelOrder = (LinearLayout) findViewById(R.id.linearLayout_callDriverCancelOrder);
        linearLayout_cancelOrder = (LinearLayout) findViewById(R.id.linearLayout_cancelOrder);
        linearLayout_callDriver = (LinearLayout) findViewById(R.id.linearLayout_callDriver);
        linearLayout_driverInfo = (LinearLayout) findViewById(R.id.linearLayout_driverInfo);
        linearLayout_rebookOrder = (LinearLayout) findViewById(R.id.linearLayout_rebookOrder);
        linearLayout_feedback = (LinearLayout) findViewById(R.id.linearLayout_feedback);

        // Each Handler is made here on the main thread, so every onReceiveResult runs on the UI
        // thread and may update views and the map without posting.
        trackDriverToPickupResultReceiver = new TrackDriverToPickupResultReceiver(new Handler());
        getDriverProfileImageResultReceiver = new GetDriverProfileImageResultReceiver(new Handler());
        getGoogleDirectionsResultReceiver = new GetGoogleDirectionsResultReceiver(new Handler());
        cancelOrderResultReceiver = new CancelOrderResultReceiver(new Handler());
        checkCancelFeeResultReceiver = new CheckCancelFeeResultReceiver(new Handler());

        textView_mainDriverBadgeNumberTitle = (TextView) findViewById(R.id.textView_mainDriverBadgeNumberTitle);
        textView_mainDriverName = (TextView) findViewById(R.id.textView_mainDriverName);
        textView_mainDriverBadgeNumber = (TextView) findViewById(R.id.textView_mainDriverBadgeNumber);
        textView_mainVehicleBrand = (TextView) findViewById(R.id.textView_mainVehicleBrand);
        textView_driverRating = (TextView) findViewById(R.id.textView_driverRating);
        textView_mainVehicleRegNumber = (TextView) findViewById(R.id.textView_mainVehicleRegNumber);

        textView_pickupLocationAddress = (TextView) findViewById(R.id.textView_pickupLocationAddress);
        textView_pickupLocationPostCode = (TextView) findViewById(R.id.textView_pickupLocationPostCode);
        textView_dropoffLocationAddress = (TextView) findViewById(R.id.textView_dropoffLocationAddress);
        textView_dropoffLocationPostCode = (TextView) findViewById(R.id.textView_dropoffLocationPostCode);
        textView_orderStatus = (TextView) findViewById(R.id.textView_orderStatus);
        textView_orderFinalFareValue = (TextView) findViewById(R.id.textView_orderFinalFareValue);
        textView_arrivalInfoRateJourney = (TextView) findViewById(R.id.textView_arrivalInfoRateJourney);
        textView_liveETA = (TextView) findViewById(R.id.textView_liveETA);
        textView_paymentType = (TextView) findViewById(R.id.textView_paymentType);

        ratingBar_orderRating = (RatingBar) findViewById(R.id.ratingBar_orderRating);
        // Snaps what the user picks to whole stars, so the value sent by rateDriver is a whole
        // number.
        ratingBar_orderRating.setStepSize(1.0f);

        imageView_profileImage = (ImageView) findViewById(R.id.imageView_profileImage);

        button_emailFeedback = (Button) findViewById(R.id.button_emailFeedback);
        button_submitRating = (Button) findViewById(R.id.button_submitRating);

        // The bundled placeholder is rounded by the same method as a downloaded driver photo, so
        // both share one corner shape.
        Bitmap defaultProfileImage = BitmapFactory.decodeResource(getResources(), R.drawable.profile_image);
        defaultProfileImage = getRoundedCornerBitmap(defaultProfileImage);
        imageView_profileImage.setImageBitmap(defaultProfileImage);

        textView_pickupLocationAddress.setText(currentItem.getFromLocation());
        // Unknown marks a missing value: a missing pickup postcode is hidden, a missing drop-off
        // address shows the freeDrive text instead, and a missing drop-off postcode is hidden.
        if (!currentItem.getFromLocationPostcode().equals("Unknown"))
            textView_pickupLocationPostCode.setText(currentItem.getFromLocationPostcode());
        else
            textView_pickupLocationPostCode.setVisibility(View.GONE);

        if (!currentItem.getToLocation().equals("Unknown"))
            textView_dropoffLocationAddress.setText(currentItem.getToLocation());
        else
            textView_dropoffLocationAddress.setText(getResources().getString(R.string.freeDrive));

        if (!currentItem.getToLocationPostcode().equals("Unknown"))
            textView_dropoffLocationPostCode.setText(currentItem.getToLocationPostcode());
        else
            textView_dropoffLocationPostCode.setVisibility(View.GONE);

        // Both card processors named in Constants are shown under the single label Card; any other
        // payment type text is shown as it comes.
        if (currentItem.getPaymentType().equals(Constants.Stripe) || currentItem.getPaymentType().equals(Constants.Braintree))
            textView_paymentType.setText("Card");
        else
            textView_paymentType.setText(currentItem.getPaymentType());

        //Cancel Order
        linearLayout_cancelOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check how much it will cost for the customer to cancel
                Intent intent = new Intent(OrderActivity.this, CheckCancelFeeService.class);
                intent.putExtra(Constants.RECEIVER, checkCancelFeeResultReceiver);
                intent.putExtra("orderId", currentItem.getOrderId());
                startService(intent);
            }
        });

        //Call Driver
        linearLayout_callDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // driverMobile stays empty until a tracking reply fills it, so before any driver
                // is known this shows the toast. ACTION_DIAL only opens the dialer with the number
                // filled in, so no call permission is needed.
                if (!driverMobile.equals("")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + driverMobile));
                    startActivity(intent);
                } else
                    Toast.makeText(OrderActivity.this, "Sorry, there is no phone number for this driver.", Toast.LENGTH_SHORT).show();
            }
        });

        //Rebook Order
        linearLayout_rebookOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trip is returned to the caller as RESULT_OK. A missing drop-off is sent as 0
                // for both coordinates; an unknown pickup is left out.
                Intent intent = new Intent();
                if (pickupLocationLatLng != null) {
                    intent.putExtra("fromLat", pickupLocationLatLng.latitude);
                    intent.putExtra("fromLng", pickupLocationLatLng.longitude);
                }
                if (dropoffLocationLatLng != null) {
                    intent.putExtra("toLat", dropoffLocationLatLng.latitude);
                    intent.putExtra("toLng", dropoffLocationLatLng.longitude);
                } else {
                    intent.putExtra("toLat", 0);
                    intent.putExtra("toLng", 0);
                }
                // The caller gets RESULT_OK with these coordinates only if it started this screen
                // for a result; finish then returns to it.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // enableAutoManage ties the client's connection to this activity's lifecycle and sends
        // unresolved connection failures to onConnectionFailed; the same client serves the
        // location-settings check below.
        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .enableAutoManage(this, 0, this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        mGoogleApiClient.connect();

        // These two requests only describe the accuracies wanted; checkLocationSettings reports
        // whether the device settings can meet them and starts no location updates.
        LocationRequest mLocationRequestHighAccuracy = new LocationRequest();
        mLocationRequestHighAccuracy.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationRequest mLocationRequestBalancedPowerAccuracy = new LocationRequest();
        mLocationRequestBalancedPowerAccuracy.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // setAlwaysShow(true) makes the system dialog appear without a never option, so the user
        // can only accept or decline turning location on.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequestHighAccuracy)
                .addLocationRequest(mLocationRequestBalancedPowerAccuracy)
                .setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        // Runs when the settings check finishes. Only RESOLUTION_REQUIRED acts, opening the system
        // dialog whose answer returns under REQUEST_CHECK_SETTINGS; SUCCESS and
        // SETTINGS_CHANGE_UNAVAILABLE change nothing, and a failure to send the dialog is
        // swallowed.
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final com.google.android.gms.common.api.Status status = result.getStatus();

                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Show the dialog by calling startResolutionForResult().
                            status.startResolutionForResult(OrderActivity.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            //Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        break;
                }
            }
        });

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs once the map exists; the location layer and first-fix listener are set
        // up there, so the first poll from moveToPickupLocation cannot come before the map.
        mapFragment.getMapAsync(this);

        button_emailFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // message/rfc822 asks for apps that handle email messages; the recipient comes
                // from the feedbackEmail string and the subject carries the order id.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.feedbackEmail)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback re Order " + currentItem.getOrderId());
                startActivity(Intent.createChooser(emailIntent, "Send feedback..."));
            }
        });

        button_submitRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting acts only while the rating bar is shown and the order has no stored
                // rating, so an order already rated, which onCreate marks as You Rated, cannot be
                // rated again from here.
                if (ratingBar_orderRating.getVisibility() == View.VISIBLE && (currentItem.getRating() == null || currentItem.getRating().equals(""))) {
                    float ratingValue = ratingBar_orderRating.getRating();
                    // Zero means no star was chosen, so the user is asked to pick one; a positive
                    // value is sent, the section is made read-only and the screen closes.
                    if (ratingValue > 0) {
                        rateDriver(ratingValue);
                        textView_arrivalInfoRateJourney.setText("You Rated");
                        ratingBar_orderRating.setIsIndicator(true);
                        button_submitRating.setVisibility(View.GONE);
                        button_emailFeedback.setVisibility(View.GONE);
                        // rateDriver starts its service without a receiver, so no reply comes
                        // back, and the screen finishes right after sending.
                        finish();
                    } else
                        Toast.makeText(OrderActivity.this, "Please, set your rating first...", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The raw state text from the Intent shows until a tracking reply replaces it.
        textView_orderStatus.setVisibility(View.VISIBLE);
        textView_orderStatus.setText(currentItem.getState());

        // An order that is already complete shows the fare and feedback area in place of the
        // status; the complete branch of the tracking receiver builds a similar view from the
        // server's Price.
        if (currentItem.getState() != null && currentItem.getState().equals(Constants.ORDER_STATE_COMPLETE)) {
            textView_orderStatus.setVisibility(View.GONE);
            linearLayout_feedback.setVisibility(View.VISIBLE);

            // The pattern keeps at most two decimals and the minimum forces two, so a totalPrice
            // of 7.5 shows as 7.50 and 12 as 12.00. DecimalFormat follows the device locale, so
            // the separator may be a comma; totalPrice must parse as a double.
            DecimalFormat df = new DecimalFormat("#.##");
            df.setMinimumFractionDigits(2);
            String finalFare = df.format(Double.valueOf(currentItem.getTotalPrice()));
            textView_orderFinalFareValue.setText(getResources().getString(R.string.currency_sign) + finalFare);

            // A stored rating makes the section read-only: the bar shows that rating as an
            // indicator, both buttons disappear and rebooking is offered.
            if (currentItem.getRating() != null && !currentItem.getRating().equals("")) {
                textView_arrivalInfoRateJourney.setText("You Rated");
                ratingBar_orderRating.setRating(Float.valueOf(currentItem.getRating()));
                ratingBar_orderRating.setIsIndicator(true);
                button_emailFeedback.setVisibility(View.GONE);
                button_submitRating.setVisibility(View.GONE);
                linearLayout_rebookOrder.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        OrderActivity.activityResumed();
    }//end of onResume

    @Override
    protected void onPause() {
        super.onPause();
        OrderActivity.activityPaused();
    }//end of onPause

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // The toolbar's home arrow acts like Back and the event counts as handled; any other item
        // goes to the default handling and its result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }//end of switch

        return ret;
    }//end of onOptionsItemSelected

    /**
     * Turns the fee-lookup reply into a confirmation dialog. Only a non-empty reply that contains
     * a backslash is parsed as escaped JSON; any other reply, or a JSON error, shows no dialog, so
     * the cancel tap has no visible effect.
     */
    class CheckCancelFeeResultReceiver extends ResultReceiver {
        public CheckCancelFeeResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String result = resultData.getString("result");

            if (result != null && !result.equals("")) {

                // The reply is JSON wrapped as a quoted, escaped string: the first and last double
                // quote are dropped, then every backslash, so "{\"Payload\":{\"CancelFee\":2.5}}"
                // with its outer quotes becomes {"Payload":{"CancelFee":2.5}}.
                if (result.contains("\\")) {
                    try {
                        result = result.replaceFirst("\"", "");
                        int replaceIndex = result.lastIndexOf("\"");
                        result = new StringBuilder(result).replace(replaceIndex, replaceIndex + 1, "").toString();

                        result = result.replace("\\", "");
                        JSONObject result_jsonObject = new JSONObject(result);
                        final double cancelFee = result_jsonObject.getJSONObject("Payload").getDouble("CancelFee");
                        String message = "Are you sure you want to cancel this job?";

                        // A fee of zero or less adds nothing, so the dialog only asks for
                        // confirmation; a positive fee is appended with the currency sign and
                        // Utils formatting.
                        if (cancelFee > 0)
                            message = message + " You will be charged " + getResources().getString(R.string.currency_sign) + Utils.getFormattedValue(cancelFee);

                        // setCancelable(false) stops Back or an outside tap from closing the
                        // dialog, so the user must choose; Yes passes the same fee that was shown
                        // on to cancelOrder.
                        AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);
                        builder.setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        cancelOrder(cancelFee);
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Handles the reply to a cancel request. The reply is a quoted word, unwrapped by dropping its
     * first and last double quote, so "Updated" with quotes becomes Updated; only that exact word
     * counts as success.
     */
    class CancelOrderResultReceiver extends ResultReceiver {
        public CancelOrderResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String result = resultData.getString("result");

            if (result != null && !result.equals("")) {
                result = result.replaceFirst("\"", "");
                int replaceIndex = result.lastIndexOf("\"");
                result = new StringBuilder(result).replace(replaceIndex, replaceIndex + 1, "").toString();

                // On success the screen does not change itself: it arms a poll 3 s later, and the
                // tracking receiver's cancelled branch then shows the new state and dismisses the
                // progress dialog. Using request code 4 again replaces any poll already waiting.
                if (result.equals("Updated")) {
                    Intent intent = new Intent(OrderActivity.this, TrackDriverToPickupService.class);
                    intent.putExtra("orderId", currentItem.getOrderId());
                    putPickupLocation(intent);

                    PendingIntent pendingIntent = PendingIntent.getService(OrderActivity.this, 4, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                    // From KitKat on set() may be deferred and batched with other alarms, so
                    // setExact keeps the 3 s delay; on older versions set() is already exact.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pendingIntent);
                    } else
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pendingIntent);
                } else {
                    // Any other reply ends the cancel attempt: the progress dialog closes, an
                    // error toast shows and the screen keeps the order as it was.
                    if (dlg != null)
                        dlg.dismiss();

                    Toast.makeText(OrderActivity.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * This does nothing until the map is ready. It zooms to the pickup at level 16 when the pickup
     * is known, starts the tracking poll, and asks for directions only when a drop-off is known,
     * passing the raw "lat,lng" strings from the order.
     */
    private void moveToPickupLocation() {
        if (mMap != null) {
            if (pickupLocationLatLng != null)
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pickupLocationLatLng, 16f));
            // Cleared before polling starts, so later location fixes no longer reach this method,
            // which would otherwise zoom again, re-arm the poll and add duplicate pins.
            showMyLocation = false;
            startTrackingDriverToPickupAlarmManager(currentItem.getOrderId(), false);

            if (dropoffLocationLatLng != null) {//if we have dropoffLocation
                // origin and dest are the Intent's "lat,lng" texts rather than the parsed LatLngs;
                // the reply goes to getGoogleDirectionsResultReceiver and is drawn by ParserTask.
                Intent intent = new Intent(this, GetGoogleDirectionService.class);
                intent.putExtra(Constants.RECEIVER, getGoogleDirectionsResultReceiver);
                intent.putExtra("origin", currentItem.getFromLocationLatLong());
                intent.putExtra("dest", currentItem.getToLocationLatLong());
                startService(intent);

                // These pins are removed and added again by drawTrackPolyline, so each pin still
                // appears once after a tracking reply.
                if (pickupLocationLatLng != null)
                    pickupLocationMarker = mMap.addMarker(new MarkerOptions().position(pickupLocationLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.pickup_pin)));

                if (dropoffLocationLatLng != null)
                    dropoffLocationMarker = mMap.addMarker(new MarkerOptions().position(dropoffLocationLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.dropoff_pin)));
            } else if (pickupLocationLatLng != null)
                pickupLocationMarker = mMap.addMarker(new MarkerOptions().position(pickupLocationLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.pickup_pin)));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        float scale = getBaseContext().getResources().getDisplayMetrics().density;
        // Top padding of 140 dp and bottom of 120 dp are turned into pixels, rounded by adding 0.5
        // before truncating: at density 3.0 that gives 420 and 360 px. Map padding moves the
        // controls inward and shifts the centre used by camera moves.
        int mapControlsTop = (int) (140 * scale + 0.5f);// convert the DP into pixel
        scale = getBaseContext().getResources().getDisplayMetrics().density;
        int mapControlsBottom = (int) (120 * scale + 0.5f);// convert the DP into pixel
        mMap.setPadding(0, mapControlsTop, 0, mapControlsBottom);

        // The my-location listener drives the first zoom and the start of polling; the camera
        // listener has an empty body.
        mMap.setOnMyLocationChangeListener(myLocationChangeListener);
        mMap.setOnCameraChangeListener(cameraChangeListener);

        // Needs mMap, so it runs here rather than in onCreate; without permission it asks for it
        // and the layer is enabled later in onRequestPermissionsResult.
        updateMyLocation();

        // Hides the map's own my-location button while the location dot stays on.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
    }

    /**
     * Turning on the my-location layer is what makes fixes reach myLocationChangeListener; without
     * the permission no fix arrives, so moveToPickupLocation is not reached from here.
     */
    private void updateMyLocation() {
        // 1. Check if permission has been granted
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        } else
            // 2. Otherwise, request location permissions from the user.
            PermissionUtils.requestPermission(this, LOCATION_PERMISSION_REQUEST_CODE, android.Manifest.permission.ACCESS_FINE_LOCATION, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Replies to other request codes do not belong to this screen and are ignored.
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
            return;
        }

        // Once granted, the my-location layer reports the first fix, which starts tracking.
        if (PermissionUtils.isPermissionGranted(permissions, grantResults,
                android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            mMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Each fix is stored in myCurrentLocationLatLng; only while showMyLocation is still true does
     * it hand off to moveToPickupLocation, which then clears the flag.
     */
    private GoogleMap.OnMyLocationChangeListener myLocationChangeListener
            = new GoogleMap.OnMyLocationChangeListener() {
        @Override
        public void onMyLocationChange(android.location.Location location) {
            LatLng loc = new LatLng(location.getLatitude(),
                    location.getLongitude());

            myCurrentLocationLatLng = loc;

            if (showMyLocation)
                moveToPickupLocation();
        }
    };

    /**
     * Connection callbacks for the auto-managed client are left empty; nothing in this screen
     * waits on the connection state.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Compared with each tracked driver's DriverId before the driver card is refilled; it starts
     * as an empty string.
     */
    String driverId = "";

    /////////////////////////////////////////Start Tracking Driver//////////////////////////////////////////////////////////
    public void startTrackingDriverToPickupAlarmManager(String orderId, boolean isRestore) {
        // The order id is saved in the default shared preferences before the first poll with
        // apply, which writes in the background; the complete, cancelled, no-show and later
        // branches remove it again with commit.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(OrderActivity.this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("orderId", orderId);
        editor.apply();

        Intent intent = new Intent(this, TrackDriverToPickupService.class);
        intent.putExtra("orderId", orderId);

        putPickupLocation(intent);

        // Every tracking alarm in this class uses this service class with request code 4. Extras
        // play no part in PendingIntent matching, so FLAG_CANCEL_CURRENT replaces the previous
        // pending poll instead of adding a second, and onDestroy can cancel it with an Intent that
        // has no extras.
        PendingIntent pendingIntent = PendingIntent.getService(this, 4, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // Fires 3 s after now in wall-clock time, waking the device if it sleeps; setExact is used
        // from KitKat on because set() became inexact there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            manager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pendingIntent);
        else
            manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pendingIntent);
    }//end of startTrackingDriverToPickupAlarmManager
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void animateMarker(final Marker marker, final LatLng toPosition,
                              final LatLngInterpolator latLngInterpolator) {
        // The evaluator hands each animation fraction to the given LatLngInterpolator, so the path
        // between positions is whatever that interpolator returns.
        TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                return latLngInterpolator.interpolate(fraction, startValue, endValue);
            }
        };

        // Property.of reaches the Marker's getPosition and setPosition by name; with one target
        // value ObjectAnimator reads the current position as the start, so the marker moves on
        // from wherever it is, even in the middle of an earlier move.
        Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
        ObjectAnimator animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, toPosition);
        // Ten seconds, the same as the delay the allocated branch waits before its next poll.
        animator.setDuration(10000);
        animator.start();
    }//animateMarker

    /**
     * The return value is the bearing in degrees clockwise from north, in the range -180 to 180
     * (due east is 90), and is used directly as the marker rotation.
     */
    public double calculateBearing(LatLng oldPos, LatLng newPos) {
        // Initial bearing on a sphere: dLng is the change in longitude, X is the northward part of
        // the direction and Y the eastward part.
        double lat1 = Math.toRadians(oldPos.latitude), lat2 = Math.toRadians(newPos.latitude), dLng = Math.toRadians(newPos.longitude - oldPos.longitude);
        double X = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        double Y = Math.cos(lat1) * Math.sin(dLng);

        // atan2 of east over north: from (0,0) to (1,0) Y is 0 and X is positive, giving 0
        // (north); to (0,-1) Y is negative and X is 0, giving -90 (west).
        return Math.toDegrees(Math.atan2(Y,X));
    }//end of calculateBearing

    ///////////////////////////////////////////////////////////Draw Route On Map View/////////////////////////////////////////////////////////////////
    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {
        //Parsing the data in non ui thread
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;

            // Any failure here, a missing reply included, is caught and leaves routes null, which
            // onPostExecute skips without drawing.
            try {
                jObject = new JSONObject(jsonData[0]);
                DirectionsJSONParser parser = new DirectionsJSONParser();

                //Starts parsing data
                routes = parser.parse(jObject);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return routes;
        }

        //Executed after the complete execution of which executed in another thread
        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            // points and lineOptions are rebuilt for each route, so after the loop both hold only
            // the last route; that is the one drawn and framed by the camera.
            ArrayList<LatLng> points = null;
            MarkerOptions markerOptions = new MarkerOptions();

            lineOptions = null;

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            if (result != null) {
                // Traversing through all the routes
                for (int i = 0; i < result.size(); i++) {
                    points = new ArrayList<LatLng>();

                    //Fetching i-th route
                    List<HashMap<String, String>> path = result.get(i);

                    // Fetching all the points in i-th route
                    for (int j = 0; j < path.size(); j++) {
                        HashMap<String, String> point = path.get(j);

                        // Each point arrives as text under the keys lat and lng.
                        double lat = Double.parseDouble(point.get("lat"));
                        double lng = Double.parseDouble(point.get("lng"));
                        LatLng position = new LatLng(lat, lng);

                        points.add(position);
                    }

                    //Adding all the points in the route to LineOptions
                    lineOptions = new PolylineOptions();
                    lineOptions.addAll(points);
                    lineOptions.width(15);
                    lineOptions.color(ContextCompat.getColor(OrderActivity.this, R.color.blue));
                }

                //Drawing polyline in the Google Map for the i-th route
                if (fromToPolyline != null)
                    fromToPolyline.remove();

                // The old line is removed just above before the new one is added. A
                // NullPointerException in this block, for example from a map that is not ready
                // yet, is caught and the camera stays where it is.
                try {
                    fromToPolyline = mMap.addPolyline(OrderActivity.this.lineOptions);

                    // You can now create a LatLngBounds object containing all of the points you're interested in
                    for (LatLng point : points) {
                        builder.include(point);
                    }

                    // The bounds cover every point of the drawn route; the 150 px padding keeps
                    // its ends off the edges of the map.
                    LatLngBounds bounds = builder.build();

                    int padding = 150; // offset from edges of the map in pixels
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                    mMap.animateCamera(cu);

                } catch (NullPointerException ex) {
                }
            }
        }
    }

    /**
     * Adds the pickup's coordinates to a tracking request. An order whose pickup coordinates are
     * unknown is polled without them, here and in every reschedule.
     */
    private void putPickupLocation(Intent intent) {
        if (pickupLocationLatLng != null) {
            // Sent as text from String.valueOf, so 51.5 travels as "51.5", not as a double extra.
            intent.putExtra("pickupLocationLat", String.valueOf(pickupLocationLatLng.latitude));
            intent.putExtra("pickupLocationLon", String.valueOf(pickupLocationLatLng.longitude));
        }
    }

    /**
     * Hands the raw reply to a new ParserTask each time, since an AsyncTask can be executed only
     * once.
     */
    class GetGoogleDirectionsResultReceiver extends ResultReceiver {
        public GetGoogleDirectionsResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String result = resultData.getString("result");
            ParserTask parserTask = new ParserTask();
            parserTask.execute(result);
        }
    }
    /////////////////////////////////////////////////////End of Draw Route On Map View////////////////////////////////////////////////////

    private void getDriverProfileImage(String driverId) {
        // Asks for the driver's photo; the answer goes to getDriverProfileImageResultReceiver and
        // nothing waits for it.
        Intent intent = new Intent(OrderActivity.this, GetDriverProfileImageService.class);
        intent.putExtra(Constants.RECEIVER, getDriverProfileImageResultReceiver);
        intent.putExtra("driverId", driverId);
        startService(intent);
    }//end of getDriverProfileImage

    /**
     * Decodes the photo reply; like the fee reply it must be non-empty and contain a backslash, it
     * is unwrapped the same way, and a JSON error leaves the current image in place.
     */
    class GetDriverProfileImageResultReceiver extends ResultReceiver {
        public GetDriverProfileImageResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String result = resultData.getString("result");

            if (result != null && !result.equals("")) {
                if (result.contains("\\")) {
                    try {
                        result = result.replaceFirst("\"", "");
                        int replaceIndex = result.lastIndexOf("\"");
                        result = new StringBuilder(result).replace(replaceIndex, replaceIndex + 1, "").toString();
                        result = result.replace("\\", "");

                        JSONObject jsonObject = new JSONObject(result);
                        String encodedImage = jsonObject.getJSONObject("Payload").getString("Image");

                        // Base64 text from the Payload's Image field is decoded to a bitmap and
                        // rounded like the default image. Text that decodes to no picture leaves
                        // the default image.
                        byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        if (decodedByte != null) {
                            decodedByte = getRoundedCornerBitmap(decodedByte);
                            imageView_profileImage.setImageBitmap(decodedByte);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
    ////////////////////////////////////////// Get Driver Profile Image ////////////////////////////////////////////////////

    public class TrackDriverToPickupResultReceiver extends ResultReceiver {
        public TrackDriverToPickupResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String result = resultData.getString("result");
            // The order id is taken from the reply bundle, not from currentItem, and the next poll
            // is armed with it.
            String orderId = resultData.getString("orderId");

            if (result != null && !result.equals("")) {

                if (result.contains("\\")) {
                    try {
                        result = result.replaceFirst("\"", "");
                        int replaceIndex = result.lastIndexOf("\"");
                        result = new StringBuilder(result).replace(replaceIndex, replaceIndex + 1, "").toString();

                        result = result.replace("\\", "");
                        JSONObject result_jsonObject = new JSONObject(result);
                        JSONObject payloadJsonObject = result_jsonObject.getJSONObject("Payload");

                        // Allocated and in-progress share this branch; the DriverState of each
                        // driver entry below picks the status text.
                        if (payloadJsonObject.getString("OrderState").equals(Constants.ORDER_STATE_ALLOCATED) || payloadJsonObject.getString("OrderState").equals(Constants.ORDER_STATE_INPROGRESS)) {

                            if (dlg != null)
                                dlg.dismiss();

                            currentPassengerStatus = 1;

                            linearLayout_mainSelectedDriverInfo.setVisibility(View.VISIBLE);

                            // Each entry in NearestDrivers goes through the same marker, card and
                            // status updates in turn.
                            JSONArray drivers = payloadJsonObject.getJSONArray("NearestDrivers");
                            for (int driverIndex = 0; driverIndex < drivers.length(); driverIndex++) {

                                JSONObject driver = drivers.getJSONObject(driverIndex);

                                String driverCoordsString = driver.getString("LastKnownLatLon");

                                // A driver without a fix is sent as the text null, and the marker
                                // is then left as it is; otherwise the text is "lat,lng", split
                                // like the order's coordinates.
                                if (driverCoordsString != null && !driverCoordsString.equals("null")) {
                                    String[] coords = driverCoordsString.split(",");
                                    LatLng coordsLatLng = new LatLng(Double.valueOf(coords[0]), Double.valueOf(coords[1]));

                                    // First fix: mMap.clear() wipes the route and pins too, which
                                    // is why drawTrackPolyline runs after the loop to put them
                                    // back. The icon follows VehicleTypeText, with van, MPV and
                                    // executive groups and a car icon for anything else; flat with
                                    // a centre anchor, it lies on the map and turns about its
                                    // middle.
                                    if (driverMarker == null) {
                                        if (mMap != null)
                                            mMap.clear();

                                        String carType = driver.getString("VehicleTypeText");
                                        if (carType.equals(Constants.MINIBUS_TEXT) || carType.equals(Constants.COACH_TEXT) || carType.equals(Constants.SMALL_VAN_TEXT) || carType.equals(Constants.MEDIUM_VAN_TEXT) || carType.equals(Constants.LARGE_VAN_TEXT) || carType.equals(Constants.GIANT_VAN_TEXT))
                                            driverMarker = mMap.addMarker(new MarkerOptions().position(coordsLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.van_group)).flat(true).anchor(0.5f, 0.5f));
                                        else if (carType.equals(Constants.MPV_TEXT) || carType.equals(Constants.EXECMPV_TEXT) || carType.equals(Constants.MPV7_TEXT))
                                            driverMarker = mMap.addMarker(new MarkerOptions().position(coordsLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.mpv_group)).flat(true).anchor(0.5f, 0.5f));
                                        else if (carType.equals(Constants.EXEC_TEXT) || carType.equals(Constants.LUX_TEXT) || carType.equals(Constants.PRESTIGE_CAR_TEXT))
                                            driverMarker = mMap.addMarker(new MarkerOptions().position(coordsLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.executive_group)).flat(true).anchor(0.5f, 0.5f));
                                        else
                                            driverMarker = mMap.addMarker(new MarkerOptions().position(coordsLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.car_group)).flat(true).anchor(0.5f, 0.5f));
                                    } else {
                                        // Later fixes turn the icon toward the new position,
                                        // measured from where the marker is now, then move it
                                        // there over 10 s.
                                        double bearing = calculateBearing(driverMarker.getPosition(), coordsLatLng);
                                        driverMarker.setRotation((float) bearing);
                                        animateMarker(driverMarker, coordsLatLng, interpolator);
                                    }
                                }

                                // The card is refilled for any entry whose DriverId differs from
                                // driverId.
                                if (!driverId.equals(driver.getString("DriverId"))) {
                                    // A missing DriverMobile throws inside getString and is
                                    // ignored, leaving the previous number or the empty string, so
                                    // the call button falls back to its toast.
                                    try {
                                        driverMobile = driver.getString("DriverMobile");
                                    } catch (Exception ex) {

                                    }

                                    // The badge number and its title are shown together only when
                                    // the field is present and not empty; otherwise both are
                                    // hidden.
                                    if (driver.has("DriverBadgeNumber") && driver.getString("DriverBadgeNumber") != null && !driver.getString("DriverBadgeNumber").equals("")) {
                                        textView_mainDriverBadgeNumber.setText(driver.getString("DriverBadgeNumber"));
                                        textView_mainDriverBadgeNumber.setVisibility(View.VISIBLE);
                                        textView_mainDriverBadgeNumberTitle.setVisibility(View.VISIBLE);
                                    } else {
                                        textView_mainDriverBadgeNumber.setVisibility(View.GONE);
                                        textView_mainDriverBadgeNumberTitle.setVisibility(View.GONE);
                                    }

                                    textView_mainDriverName.setText(driver.getString("DriverName"));
                                    textView_mainVehicleBrand.setText(driver.getString("VehicleDesc"));
                                    textView_mainVehicleRegNumber.setText(driver.getString("VehicleReg"));
                                    textView_driverRating.setText(driver.getString("DriverRate"));

                                    getDriverProfileImage(driver.getString("DriverId"));

                                    // ETASeconds may be fractional text; it is truncated to whole
                                    // seconds, divided by 60 in integer division and 1 is added,
                                    // so 125 s shows 3 min and 0 s shows 1 min.
                                    int liveETA = (int) Double.valueOf(driver.getString("ETASeconds")).doubleValue();
                                    liveETA = (liveETA / 60) + 1;

                                    textView_liveETA.setText(String.valueOf(liveETA) + " min");
                                }

                                // Allocated or driving to pickup shows the on-the-way text, the
                                // ETA and the call and cancel buttons; driving to the destination
                                // hides the ETA and the button row; arrived hides the ETA; any
                                // other state is only logged.
                                if (driver.getString("DriverState").equals(Constants.DRIVER_STATUS_ALLOCATED) || driver.getString("DriverState").equals(Constants.DRIVER_STATUS_DRIVING_TO_PICKUP)) {
                                    textView_orderStatus.setVisibility(View.VISIBLE);

                                    textView_orderStatus.setText("DRIVER IS ON THEIR WAY");
                                    textView_liveETA.setVisibility(View.VISIBLE);
                                    linearLayout_callDriverCancelOrder.setVisibility(View.VISIBLE);
                                    linearLayout_callDriver.setVisibility(View.VISIBLE);
                                    linearLayout_cancelOrder.setVisibility(View.VISIBLE);
                                }
                                else if (driver.getString("DriverState").equals(Constants.DRIVER_STATUS_DRIVING_TO_DESTINATION)) {
                                    textView_orderStatus.setVisibility(View.VISIBLE);
                                    textView_orderStatus.setText("DRIVING TO DESTINATION");
                                    linearLayout_callDriverCancelOrder.setVisibility(View.GONE);
                                    textView_liveETA.setVisibility(View.GONE);
                                } else if (driver.getString("DriverState").equals(Constants.DRIVER_STATUS_ARRIVED_AT_PICKUP)) {
                                    textView_orderStatus.setVisibility(View.VISIBLE);
                                    textView_orderStatus.setText("DRIVER HAS ARRIVED");
                                    textView_liveETA.setVisibility(View.GONE);
                                }
                                else
                                    Log.e("__DriverStatus", driver.getString("DriverState"));

                                linearLayout_driverInfo.setVisibility(View.VISIBLE);
                            }

                            // The next poll comes 10 s out, slower than the 3 s used while no
                            // driver is assigned.
                            Intent intent = new Intent(OrderActivity.this, TrackDriverToPickupService.class);
                            intent.putExtra("orderId", orderId);
                            putPickupLocation(intent);

                            PendingIntent pendingIntent = PendingIntent.getService(OrderActivity.this, 4, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000, pendingIntent);
                            } else
                                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000, pendingIntent);

                            // Puts the route and pins back, since the first driver fix may have
                            // cleared the map.
                            drawTrackPolyline();
                        } else if (payloadJsonObject.getString("OrderState").equals(Constants.ORDER_STATE_COMPLETE)) {
                            // Complete: with isCurrentlyOngoing true the status and rebook option
                            // are hidden; otherwise Complete is shown and rebooking is offered.
                            // Feedback replaces the cancel and call buttons in both cases.
                            if (!isCurrentlyOngoingJob) {
                                textView_orderStatus.setVisibility(View.VISIBLE);
                                textView_orderStatus.setText("Complete");
                            } else {
                                textView_orderStatus.setVisibility(View.GONE);
                                textView_liveETA.setVisibility(View.GONE);
                            }

                            if (dlg != null)
                                dlg.dismiss();
                            linearLayout_callDriverCancelOrder.setVisibility(View.VISIBLE);
                            linearLayout_feedback.setVisibility(View.VISIBLE);
                            linearLayout_cancelOrder.setVisibility(View.GONE);
                            linearLayout_callDriver.setVisibility(View.GONE);

                            if (!isCurrentlyOngoingJob)
                                linearLayout_rebookOrder.setVisibility(View.VISIBLE);
                            else
                                linearLayout_rebookOrder.setVisibility(View.GONE);

                            linearLayout_driverInfo.setVisibility(View.GONE);

                            // The final fare comes from the reply's Price, formatted the same way
                            // as the stored total in onCreate, so 7.5 shows as 7.50.
                            DecimalFormat df = new DecimalFormat("#.##");
                            df.setMinimumFractionDigits(2);
                            String finalFare = df.format(Double.valueOf(payloadJsonObject.getString("Price")));
                            textView_orderFinalFareValue.setText(getResources().getString(R.string.currency_sign) + finalFare);

                            currentPassengerStatus = 0;

                            // The driver marker is removed and nulled, so a later allocated reply
                            // would build a new one.
                            if (driverMarker != null) {
                                driverMarker.remove();
                                driverMarker = null;
                            }

                            // The saved order id is removed with commit, which writes before
                            // returning.
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(OrderActivity.this);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.remove("orderId");
                            editor.commit();
                        } else if (payloadJsonObject.getString("OrderState").equals(Constants.ORDER_STATE_CANCELLED)) {
                            // Cancelled: rebooking replaces the cancel and call buttons, and the
                            // progress dialog left open by cancelOrder is dismissed here.
                            textView_orderStatus.setVisibility(View.VISIBLE);
                            textView_orderStatus.setText("This order has been cancelled");
                            textView_liveETA.setVisibility(View.GONE);
                            linearLayout_cancelOrder.setVisibility(View.GONE);
                            linearLayout_callDriver.setVisibility(View.GONE);
                            linearLayout_rebookOrder.setVisibility(View.VISIBLE);

                            if (dlg != null)
                                dlg.dismiss();

                            linearLayout_driverInfo.setVisibility(View.GONE);

                            currentPassengerStatus = 0;

                            if (driverMarker != null) {
                                driverMarker.remove();
                                driverMarker = null;
                            }

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(OrderActivity.this);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.remove("orderId");
                            editor.commit();
                        } else if (payloadJsonObject.getString("OrderState").equals(Constants.ORDER_STATE_NODRIVERS)) {
                            // No drivers yet: cancel stays available, the driver card and call
                            // button are hidden, the marker is dropped and polling resumes after 3
                            // s.
                            textView_orderStatus.setVisibility(View.VISIBLE);
                            textView_orderStatus.setText("Allocating a driver within 2 min.");
                            textView_liveETA.setVisibility(View.GONE);

                            if (dlg != null)
                                dlg.dismiss();

                            linearLayout_driverInfo.setVisibility(View.GONE);
                            linearLayout_callDriver.setVisibility(View.GONE);
                            linearLayout_cancelOrder.setVisibility(View.VISIBLE);
                            linearLayout_rebookOrder.setVisibility(View.GONE);

                            currentPassengerStatus = 0;

                            if (driverMarker != null) {
                                driverMarker.remove();
                                driverMarker = null;
                            }

                            Intent intent = new Intent(OrderActivity.this, TrackDriverToPickupService.class);
                            intent.putExtra("orderId", orderId);
                            putPickupLocation(intent);

                            PendingIntent pendingIntent = PendingIntent.getService(OrderActivity.this, 4, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pendingIntent);
                            } else
                                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pendingIntent);

                            drawTrackPolyline();
                        } else if (payloadJsonObject.getString("OrderState").equals(Constants.ORDER_STATE_NOSHOW)) {
                            // No-show: the button row and ETA are hidden, the marker is dropped
                            // and the saved order id is removed; no further poll is armed.
                            textView_orderStatus.setVisibility(View.VISIBLE);
                            linearLayout_callDriverCancelOrder.setVisibility(View.GONE);
                            textView_orderStatus.setText("Sorry, you are late, driver is gone");
                            textView_liveETA.setVisibility(View.GONE);

                            if (dlg != null)
                                dlg.dismiss();

                            currentPassengerStatus = 0;

                            if (driverMarker != null) {
                                driverMarker.remove();
                                driverMarker = null;
                            }

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(OrderActivity.this);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.remove("orderId");
                            editor.commit();
                        } else if (payloadJsonObject.getString("OrderState").equals(Constants.ORDER_STATE_LATER)) {
                            // The later state shows the order panel without driver details, offers
                            // both rebooking and cancelling, removes the saved order id and arms
                            // no poll, while still redrawing the route and pins.
                            textView_orderStatus.setVisibility(View.VISIBLE);
                            textView_orderStatus.setText("Later");

                            if (dlg != null)
                                dlg.dismiss();

                            linearLayout_mainSelectedDriverInfo.setVisibility(View.VISIBLE);
                            linearLayout_driverInfo.setVisibility(View.GONE);
                            linearLayout_callDriver.setVisibility(View.GONE);
                            linearLayout_rebookOrder.setVisibility(View.VISIBLE);
                            linearLayout_cancelOrder.setVisibility(View.VISIBLE);

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(OrderActivity.this);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.remove("orderId");
                            editor.commit();

                            drawTrackPolyline();
                        } else if (payloadJsonObject.getString("OrderState").equals(Constants.ORDER_STATE_NOTALLOCATED)) {
                            // Not allocated: unlike no-drivers it leaves the driver marker and the
                            // dialog alone, keeps cancel visible and polls again after 3 s.
                            textView_orderStatus.setVisibility(View.VISIBLE);
                            linearLayout_callDriverCancelOrder.setVisibility(View.VISIBLE);
                            linearLayout_cancelOrder.setVisibility(View.VISIBLE);
                            linearLayout_callDriver.setVisibility(View.GONE);
                            textView_orderStatus.setText("Allocating a driver within 2 min.");

                            Intent intent = new Intent(OrderActivity.this, TrackDriverToPickupService.class);
                            intent.putExtra("orderId", orderId);
                            putPickupLocation(intent);

                            PendingIntent pendingIntent = PendingIntent.getService(OrderActivity.this, 4, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pendingIntent);
                            } else
                                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pendingIntent);

                            drawTrackPolyline();
                        } else if (payloadJsonObject.getString("OrderState").equals(Constants.ORDER_STATE_MISSED)) {
                            // Missed: only the status text and buttons change, with rebooking
                            // replacing cancel; the saved order id is kept and no poll is armed.
                            textView_orderStatus.setText("Sorry, we could not allocate a driver");
                            linearLayout_cancelOrder.setVisibility(View.GONE);
                            linearLayout_rebookOrder.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }//end of TrackDriverToPickupResultReceiver

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // This Intent has no extras but the same service class, so with request code 4 it matches
        // the pending poll and cancel stops the loop.
        Intent intent = new Intent(OrderActivity.this, TrackDriverToPickupService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 4, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        trackDriverToPickupResultReceiver = null;

        // Dismissed here so the dialog does not outlive the activity's window.
        if (dlg != null)
            dlg.dismiss();
    }

    /**
     * Sends the rating as a float extra with the order id; no receiver is attached, so the outcome
     * is never reported to this screen.
     */
    private void rateDriver(float rating) {
        Intent intent = new Intent(OrderActivity.this, RateDriverService.class);
        intent.putExtra("orderId", currentItem.getOrderId());
        intent.putExtra("rating", rating);
        startService(intent);
    }

    /**
     * The progress dialog stays up until a later response dismisses it, either the error path in
     * CancelOrderResultReceiver or a tracking result, or until the screen is destroyed.
     */
    private void cancelOrder(double cancelFee) {
        dlg = new ProgressDialog(this);
        // Only outside taps are blocked; Back can still close the dialog while the cancel request
        // runs.
        dlg.setCanceledOnTouchOutside(false);
        dlg.setTitle("Please wait!");
        dlg.setMessage("Cancelling your order...");
        dlg.show();

        Intent intent = new Intent(this, CancelOrderService.class);
        intent.putExtra(Constants.RECEIVER, cancelOrderResultReceiver);
        intent.putExtra("orderId", currentItem.getOrderId());
        // missedJob false marks a cancel the user asked for, carrying the fee the user agreed to;
        // driverAllocationTimeExpired sends true without a fee.
        intent.putExtra("missedJob", false);
        intent.putExtra("cancelFee", cancelFee);
        startService(intent);
    }//end of cancelOrder

    /**
     * Cancels with missedJob true and no cancelFee extra through the same
     * cancelOrderResultReceiver, so an Updated reply arms a poll just as a user cancel does, but
     * no progress dialog is shown.
     */
    private void driverAllocationTimeExpired() {
        Intent intent = new Intent(this, CancelOrderService.class);
        intent.putExtra(Constants.RECEIVER, cancelOrderResultReceiver);
        intent.putExtra("orderId", currentItem.getOrderId());
        intent.putExtra("missedJob", true);
        startService(intent);
    }//end of driverAllocationTimeExpired

    /**
     * Removes the current route and pins, then adds them again from lineOptions and the parsed
     * LatLngs, so repeated calls leave one of each; before any route has been parsed only the pins
     * return. mMap must already be set when this runs.
     */
    private void drawTrackPolyline() {
        if (fromToPolyline != null) {
            fromToPolyline.remove();
        }

        if (pickupLocationMarker != null)
            pickupLocationMarker.remove();

        if (dropoffLocationMarker != null)
            dropoffLocationMarker.remove();

        if (lineOptions != null)
            fromToPolyline = mMap.addPolyline(lineOptions);

        if (pickupLocationLatLng != null)
            pickupLocationMarker = mMap.addMarker(new MarkerOptions().position(pickupLocationLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.pickup_pin)));

        if (dropoffLocationLatLng != null)
            dropoffLocationMarker = mMap.addMarker(new MarkerOptions().position(dropoffLocationLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.dropoff_pin)));
    }//end of drawTrackPolyline

    /**
     * Required listener with an empty body; camera moves need no handling here.
     */
    private GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
        }
    };

    /**
     * Returns a new ARGB_8888 bitmap the same size as the input with rounded corners; the input
     * itself is left unchanged.
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        float scale = getBaseContext().getResources().getDisplayMetrics().density;
        // The corner radius is 12 dp in pixels: at density 2.0, 12 × 2 + 0.5 truncates to 24 px.
        int roundPx = (int) (12 * scale + 0.5f);// convert the DP into pixel

        paint.setAntiAlias(true);
        // Starts from full transparency, so everything outside the rounded rectangle stays
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the rounded rectangle was drawn, so the corners
        // end up transparent; the paint colour matters only through its full alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

}
