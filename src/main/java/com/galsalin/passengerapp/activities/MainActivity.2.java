package com.galsalin.passengerapp.activities;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.fragments.ArrivedInfoDialogFragment;
import com.galsalin.passengerapp.fragments.DatePickerFragment;
import com.galsalin.passengerapp.fragments.DateTimePickerFragment;
import com.galsalin.passengerapp.fragments.FindAddressFragment;
import com.galsalin.passengerapp.fragments.TimePickerFragment;
import com.galsalin.passengerapp.fragments.TimelyBookingDurationDialogFragment;
import com.galsalin.passengerapp.services.CheckOrderAvailabilityService;
import com.galsalin.passengerapp.services.ConfirmBookingService;
import com.galsalin.passengerapp.services.GetNearestDriversService;
import com.galsalin.passengerapp.services.GetRecentOrdersService;
import com.galsalin.passengerapp.services.RateDriverService;
import com.galsalin.passengerapp.services.RegistrationIntentService;
import com.galsalin.passengerapp.utils.Utils;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class MainActivity extends AppCompatActivity implements OnMapReadyCallback,
        ActivityCompat.OnRequestPermissionsResultCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        FindAddressFragment.OnResultAddressSelectedListener,
        DatePickerFragment.OnDateSelectedListener,
        TimePickerFragment.OnTimeSelectedListener,
        DateTimePickerFragment.OnDateTimeSelectedListener,
        TimelyBookingDurationDialogFragment.OnTimelyBookingDurationDialogFragmentInteractionListener {

    /**
     * A static flag that is true only between onStart/onResume and onPause/onStop. It reads false
     * while the activity is paused but still started.
     */
    public static Boolean isVisible = false;
    private GetRecentOrdersResultReceiver getRecentOrdersResultReceiver;
    private ConfirmBookingResultReceiver confirmBookingResultReceiver;
    private CheckOrderAvailabilityResultReceiver checkOrderAvailabilityReceiver;
    int currentOrderId;

    private GoogleMap mMap;
    private ListView mDrawerList;
    private String[] mPageTitles;

    TextView textView_pickupTime;
    TextView textView_dropoffLocation;
    ImageView imageView_paymentMethodIcon;
    TextView textView_paymentMethodText;
    EditText editText_noteToDriver;
    ProgressBar progressBar_circle;

    LinearLayout linearLayout_generalPickupView;
    LinearLayout linearLayout_generalDropoffView;
    LinearLayout linearLayout_mainBottom;
    LinearLayout linearLayout_noteToDriver;

    ImageButton imageButton_checkOrderAvailability;

    boolean fetchAddressFromCurrentCameraPosition;
    boolean goToPickupAddress;
    boolean isAdvancedJobSet;
    CameraPosition currentCameraPosition;
    int pickupOrdropoffLocation;    // Pick-up = 0, Drop-off = 1
    LatLng pickupLocationLatLng;
    LatLng dropoffLocationLatLng;
    LatLng pickupLocationLatLngActual;
    LatLng dropoffLocationLatLngActual;
    Date pickupTimeDate;
    Date currentTimeDate;

    String paymentMethod;
    String paymentReference;
    String paymentModel;
    String pendingPrice;
    boolean isArrivalInfoDialogPending;
    private String carType;
    String orderId;
    int timelyMinutesBooked;

    Marker pickupLocationMarker;
    Marker dropoffLocationMarker;

    Marker destinationMarker;
    Marker driverMarker;
    Marker passengerMarker;

    HashMap<Integer, Marker> driverMarkers;

    private ProgressDialog dlg;

    PolylineOptions lineOptions;
    Polyline fromToPolyline;

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network. That counts as
        // offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Starts ConfirmBookingService for orderId and hides the booking panels. The result reaches
     * confirmBookingResultReceiver, and the progress dialog stays up until dismissed elsewhere.
     */
    private void confirmBooking()
    {
        dlg = new ProgressDialog(this);
        // Touches outside the dialog do not dismiss it. The Back key can still cancel it.
        dlg.setCanceledOnTouchOutside(false);
        dlg.setTitle("Please wait!");
        dlg.setMessage("Allocating driver...");
        dlg.show();

        Intent intent = new Intent(this, ConfirmBookingService.class);
        intent.putExtra("com.galsalin.passengerapp.RECEIVER", confirmBookingResultReceiver);
        intent.putExtra("orderId", orderId);
        intent.putExtra("paymentMethod", paymentMethod);
        intent.putExtra("paymentReference", "Default");
        // The note is read before the field is cleared below. Reversing these steps would send an
        // empty note.
        intent.putExtra("noteToDriver", editText_noteToDriver.getText().toString());
        startService(intent);

        //Hide the bottom and note-to-driver layouts
        linearLayout_mainBottom.setVisibility(View.GONE);
        editText_noteToDriver.setText("");
        linearLayout_noteToDriver.setVisibility(View.GONE);
        paymentReference = "";
    }

    /*Display the dialogFragment for arrival information*/
    private void showArrivalInfoDialogFragment(String fareRateValue) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft =  getFragmentManager().beginTransaction();
        // Any dialog already shown under the same tag is removed first, so two arrival dialogs
        // never stack.
        Fragment prev = getFragmentManager().findFragmentByTag("arrival_info_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Added to the back stack so that Back pops the dialog's transaction.
        ft.addToBackStack(null);

        // Create and show the dialog.
        Bundle args = new Bundle();
        args.putString("finalFare", fareRateValue);
        ArrivedInfoDialogFragment newFragment = ArrivedInfoDialogFragment.newInstance(fareRateValue, orderId);
        newFragment.show(ft, "arrival_info_dialog");
    }

    /**
     * Sends the trip details to CheckOrderAvailabilityService. The reply reaches
     * checkOrderAvailabilityReceiver.
     */
    private void checkOrderAvailability(String fromLocation, String fromLocationPostcode, String fromLocationLatLong, String toLocation, String toLocationPostcode, String toLocationLatLong, String pickupTimeUTC, boolean showPreviousFragment) {

        // Convert date to UTC format
        final TimeZone utcZone = TimeZone.getTimeZone("UTC");
        Calendar calendar = Calendar.getInstance(utcZone);
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // SimpleDateFormat formats in the device zone unless told otherwise. Calendar.getTime() is
        // a zone-free instant, so only this line makes the text UTC. For example, 15:30 local at
        // UTC+1 is sent as 14:30:00.
        sdf.setTimeZone(utcZone);

        // Refreshed on every availability check, whether or not the booking is advanced.
        currentTimeDate = calendar.getTime();

        // For an immediate booking, the pickup time is "now" and replaces whatever pickupTimeUTC
        // the caller passed. For an advanced job, the caller's value is sent unchanged and
        // pickupTimeDate is not touched.
        if (!isAdvancedJobSet) {
            pickupTimeDate = calendar.getTime();
            pickupTimeUTC = sdf.format(calendar.getTime());
        }

        Intent intent = new Intent(this, CheckOrderAvailabilityService.class);
        intent.putExtra("com.galsalin.passengerapp.RECEIVER", checkOrderAvailabilityReceiver);
        intent.putExtra("showPreviousFragment", showPreviousFragment);
        intent.putExtra("fromLocation", fromLocation);
        intent.putExtra("fromLocationPostcode", fromLocationPostcode);
        intent.putExtra("fromLocationLatLong", fromLocationLatLong);
        intent.putExtra("toLocation", toLocation);
        intent.putExtra("toLocationPostcode", toLocationPostcode);
        intent.putExtra("toLocationLatLong", toLocationLatLong);
        intent.putExtra("pickupTime", pickupTimeUTC);
        intent.putExtra("carType", carType);
        intent.putExtra("paymentModel", paymentModel);
        intent.putExtra("timelyMinutesBooked", timelyMinutesBooked);
        startService(intent);
    }

    private void rateDriver(float rating)
    {
        Intent intent = new Intent(this, RateDriverService.class);
        intent.putExtra("orderId", orderId);
        intent.putExtra("rating", rating);
        startService(intent);
    }

    /**
     * Schedules one GetNearestDriversService run 3 s from now for the given point. It does nothing
     * for advanced jobs, which keep their pickup time visible.
     */
    private void startGetNearestDriversAlarmManager(double latitude, double longitude) {

        if (!isAdvancedJobSet) {
            // While drivers are fetched, the pickup time and check button are hidden and the
            // spinner is shown.
            textView_pickupTime.setVisibility(View.INVISIBLE);
            imageButton_checkOrderAvailability.setVisibility(View.GONE);
            progressBar_circle.setVisibility(View.VISIBLE);

            Intent mIntent = new Intent(this, GetNearestDriversService.class);
            mIntent.putExtra("latitude", latitude);
            mIntent.putExtra("longitude", longitude);

            // Request code 3 is shared with stopGetNearestDriversAlarmManager. FLAG_CANCEL_CURRENT
            // drops any earlier PendingIntent for this service before making the new one, so only
            // the latest coordinates stay scheduled.
            PendingIntent mPendingIntent = PendingIntent.getService(this, 3, mIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= 19) {
                // From API 19, set() may be batched and delayed, so setExact keeps the 3000 ms
                // delay. For example, a call at time T fires at T + 3000 ms on the wall clock.
                // RTC_WAKEUP wakes the device if needed.
                mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, mPendingIntent);
            } else {
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, mPendingIntent);
            }
        }
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // Request code 9000 comes back through onActivityResult, where no case handles it.
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
            } else {
                Log.i("MainActivity", "This device is not supported by Google Play Services.");
                // A device that cannot be fixed ends the activity. Both failure paths return
                // false, so registration is skipped.
                finish();
            }
            return false;
        }
        return true;
    }

    public void registerWithNotificationHubs() {
        if (checkPlayServices()) {
            // Start IntentService to register this application with the notification hub.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    /**
     * Cancels the alarm scheduled by startGetNearestDriversAlarmManager.
     */
    private void stopGetNearestDriversAlarmManager() {
        Intent mIntent = new Intent(this, GetNearestDriversService.class);
        // Cancelling works only because this PendingIntent matches the one scheduled in
        // startGetNearestDriversAlarmManager: same request code 3 and same target service. Intent
        // matching ignores extras, so the missing latitude and longitude do not matter, but
        // changing either the code or the component would leave the scheduled alarm running.
        PendingIntent mPendingIntent = PendingIntent.getService(this, 3, mIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        mAlarmManager.cancel(mPendingIntent);
    }

    private void processExtraData() {
        Intent intent = getIntent();

        // An EXIT extra hands control to DispatchActivity and ends this activity. No pushed order
        // is processed in that case.
        if (intent.getBooleanExtra("EXIT", false)) {
            Intent my_intent = new Intent(this, DispatchActivity.class);
            startActivity(my_intent);
            finish();
        }
        else
        {
            // Check if the intent carries a pushed order id
            if (intent.getExtras() != null && intent.getExtras().getInt("pushOrderId") != 0) {
                currentOrderId = getIntent().getExtras().getInt("pushOrderId");

                Intent my_intent = new Intent(this, GetRecentOrdersService.class);
                my_intent.putExtra("com.galsalin.passengerapp.RECEIVER", getRecentOrdersResultReceiver);
                startService(my_intent);
            }
        }
    }

    // To be called while the app is already running.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // update the Activity's Intent (getIntent() will now return this new intent)
        setIntent(intent);
        // perform any other actions with this intent
        processExtraData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isVisible = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed();
        isVisible = true;

        // If the camera position is known, schedule GetNearestDriversService for it
        if (currentCameraPosition != null) {
            startGetNearestDriversAlarmManager(currentCameraPosition.target.latitude, currentCameraPosition.target.longitude);
        }

        // The arrival dialog is shown here, once resumed, because committing a fragment
        // transaction after state is saved throws IllegalStateException. The flag is cleared so
        // the dialog appears only once.
        if (isArrivalInfoDialogPending) {
            showArrivalInfoDialogFragment(pendingPrice);
            isArrivalInfoDialogPending = false;
        }

        // Bring back the polyline
        if (lineOptions != null) {
            fromToPolyline = mMap.addPolyline(lineOptions);
        }

        // Bring back the my pickup location marker
        if (pickupLocationLatLngActual != null) {
            pickupLocationMarker = mMap.addMarker(new MarkerOptions()
                    .position(pickupLocationLatLngActual)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pickup_pin)));
        }

        // Bring back the my dropoff location marker
        if (dropoffLocationLatLngActual != null) {
            dropoffLocationMarker = mMap.addMarker(new MarkerOptions()
                    .position(dropoffLocationLatLngActual)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.dropoff_pin)));
        }

        // A non-null client id means logged in, which selects the longer drawer menu.
        if (Utils.getClientId() != null) {
            mPageTitles = getResources().getStringArray(R.array.navigation_drawer_array);
        } else {
            mPageTitles = getResources().getStringArray(R.array.navigation_drawer_array_not_logged_in);
        }
        mDrawerList.setAdapter(new ArrayAdapter<String>(this,
                R.layout.drawer_list_item, mPageTitles));
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityPaused();
        isVisible = false;
        // The alarm is cancelled while paused. onResume schedules it again from
        // currentCameraPosition.
        stopGetNearestDriversAlarmManager();
        if (mMap != null) {
            // clear() removes every polyline and marker from the map. onResume re-adds the route
            // and the pickup and dropoff pins from lineOptions and the *Actual coordinates, so
            // those fields must stay set for them to come back.
            mMap.clear();
        }
        // The old Marker objects were removed by clear(), so a fresh empty map is used rather than
        // keeping references to removed markers.
        driverMarkers = new HashMap<Integer, Marker>();

        // Nulling these after removal shows that the driver, passenger and destination markers no
        // longer exist on the map and must be created again.
        if (driverMarker != null) {
            driverMarker.remove();
            driverMarker = null;
        }

        if (passengerMarker != null) {
            passengerMarker.remove();
            passengerMarker = null;
        }

        if (destinationMarker != null) {
            destinationMarker.remove();
            destinationMarker = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isVisible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes: 77 and 888 payment screens, 777 address search, 1 location settings, 7
        // order, 999 login state.
        switch (requestCode) {
            case 77: {
                if (resultCode == RESULT_OK) {
                    // The string "None" is treated the same as no default payment method.
                    if (Utils.defaultPaymentMethod != null && !Utils.defaultPaymentMethod.equals("None")) {
                        if (Utils.defaultPaymentMethod.equals("Cash")) {
                            paymentMethod = "Cash";
                            imageView_paymentMethodIcon.setImageResource(R.drawable.if_cash);
                            textView_paymentMethodText.setText("Cash");
                            textView_paymentMethodText.setTextColor(Color.BLACK);
                        } else {
                            if (Utils.defaultPaymentMethod.equals("Account")) {
                                paymentMethod = "Account";
                                // Account payments reuse the cash icon.
                                imageView_paymentMethodIcon.setImageResource(R.drawable.if_cash);
                                textView_paymentMethodText.setText("Account");
                                textView_paymentMethodText.setTextColor(Color.BLACK);
                            } else {
                                // The default payment is a card
                                paymentMethod = "Stripe";
                                // Set the default payment method
                                if (Utils.defaultPaymentCard.getCardBrand().equalsIgnoreCase("VISA")) {
                                    imageView_paymentMethodIcon.setImageResource(R.drawable.if_visa);
                                } else if (Utils.defaultPaymentCard.getCardBrand().equalsIgnoreCase("MasterCard")) {
                                    imageView_paymentMethodIcon.setImageResource(R.drawable.if_mastercard);
                                } else if (Utils.defaultPaymentCard.getCardBrand().equalsIgnoreCase("American Express")) {
                                    imageView_paymentMethodIcon.setImageResource(R.drawable.if_amex_american_express);
                                } else if (Utils.defaultPaymentCard.getCardBrand().equalsIgnoreCase("Discover")) {
                                    imageView_paymentMethodIcon.setImageResource(R.drawable.if_discover);
                                } else if (Utils.defaultPaymentCard.getCardBrand().equalsIgnoreCase("JCB")) {
                                    imageView_paymentMethodIcon.setImageResource(R.drawable.if_jcb);
                                } else if (Utils.defaultPaymentCard.getCardBrand().equalsIgnoreCase("Maestro")) {
                                    imageView_paymentMethodIcon.setImageResource(R.drawable.if_maestro);
                                }

                                if (Utils.defaultPaymentCard.isExpired()) {
                                    // Only the last four digits are shown, masked. An expired card
                                    // is marked and shown in red.
                                    textView_paymentMethodText.setText("**** " + Utils.defaultPaymentCard.getCardNumberLast4() + " [Expired]");
                                    textView_paymentMethodText.setTextColor(Color.RED);
                                } else {
                                    textView_paymentMethodText.setText("**** " + Utils.defaultPaymentCard.getCardNumberLast4());
                                    textView_paymentMethodText.setTextColor(Color.BLACK);
                                }
                            }
                        }
                    } else {
                        imageView_paymentMethodIcon.setImageResource(R.drawable.if_cash);
                        textView_paymentMethodText.setText("No payment method selected");
                        textView_paymentMethodText.setTextColor(Color.RED);
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // The cancel branch re-applies the stored default. If the card is null,
                    // paymentMethod becomes "Stripe" but the icon and text are left as they were.
                    if (Utils.defaultPaymentMethod == null || Utils.defaultPaymentMethod.equals("None")) {
                        imageView_paymentMethodIcon.setImageResource(R.drawable.if_cash);
                        textView_paymentMethodText.setText("No payment method selected");
                        textView_paymentMethodText.setTextColor(Color.RED);
                    } else {
                        if (Utils.defaultPaymentMethod.equals("Cash")) {
                            paymentMethod = "Cash";
                            imageView_paymentMethodIcon.setImageResource(R.drawable.if_cash);
                            textView_paymentMethodText.setText("Cash");
                            textView_paymentMethodText.setTextColor(Color.BLACK);
                        } else {
                            if (Utils.defaultPaymentMethod.equals("Account")) {
                                paymentMethod = "Account";
                                imageView_paymentMethodIcon.setImageResource(R.drawable.if_cash);
                                textView_paymentMethodText.setText("Account");
                                textView_paymentMethodText.setTextColor(Color.BLACK);
                            } else {
                                // The default payment is a card
                                paymentMethod = "Stripe";
                                if (Utils.defaultPaymentCard != null) {
                                    // Set the default payment method
                                    if (Utils.defaultPaymentCard.getCardBrand().equalsIgnoreCase("VISA")) {
                                        imageView_paymentMethodIcon.setImageResource(R.drawable.if_visa);
                                    } else if (Utils.defaultPaymentCard.getCardBrand().equalsIgnoreCase("MasterCard")) {
                                        imageView_paymentMethodIcon.setImageResource(R.drawable.if_mastercard);
                                    } else if (Utils.defaultPaymentCard.getCardBrand().equalsIgnoreCase("American Express")) {
                                        imageView_paymentMethodIcon.setImageResource(R.drawable.if_amex_american_express);
                                    } else if (Utils.defaultPaymentCard.getCardBrand().equalsIgnoreCase("Discover")) {
                                        imageView_paymentMethodIcon.setImageResource(R.drawable.if_discover);
                                    } else if (Utils.defaultPaymentCard.getCardBrand().equalsIgnoreCase("JCB")) {
                                        imageView_paymentMethodIcon.setImageResource(R.drawable.if_jcb);
                                    } else if (Utils.defaultPaymentCard.getCardBrand().equalsIgnoreCase("Maestro")) {
                                        imageView_paymentMethodIcon.setImageResource(R.drawable.if_maestro);
                                    }

                                    if (Utils.defaultPaymentCard.isExpired()) {
                                        textView_paymentMethodText.setText("**** " + Utils.defaultPaymentCard.getCardNumberLast4() + " [Expired]");
                                        textView_paymentMethodText.setTextColor(Color.RED);
                                    } else {
                                        textView_paymentMethodText.setText("**** " + Utils.defaultPaymentCard.getCardNumberLast4());
                                        textView_paymentMethodText.setTextColor(Color.BLACK);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Error returned by the drop-in payment UI
                    Exception error = (Exception) data.getSerializableExtra("com.braintreepayments.api.dropin.EXTRA_ERROR");
                }
                break;
            }
            case 888: {
                if (resultCode == RESULT_OK) {
                    // Clearing the default makes showSelectedPaymentMethod show the state with no
                    // method selected.
                    Utils.defaultPaymentMethod = null;
                    showSelectedPaymentMethod();
                }
                break;
            }
            case 777: {
                if (resultCode == RESULT_OK) {

                    // Missing extras default to 0, which yields a pickup at 0,0.
                    double fromLat = data.getDoubleExtra("fromLat", 0);
                    double fromLng = data.getDoubleExtra("fromLng", 0);
                    pickupLocationLatLng = new LatLng(fromLat, fromLng);

                    double toLat = data.getDoubleExtra("toLat", 0);
                    double toLng = data.getDoubleExtra("toLng", 0);

                    // A dropoff is taken as present only when both coordinates are non-zero. A
                    // point with latitude or longitude exactly 0 is treated as no dropoff, and the
                    // user is sent to pick one.
                    if (toLat != 0 && toLng != 0) {
                        goToPickupAddress = true;
                        dropoffLocationLatLng = new LatLng(toLat, toLng);

                        linearLayout_generalPickupView.setBackgroundColor(Color.parseColor("#ffffff"));
                        linearLayout_generalDropoffView.setBackgroundColor(Color.parseColor("#cccccc"));

                        // 1 marks dropoff as the location being edited, matching the grey
                        // highlight on the dropoff row. Zoom level 16 centres the camera on that
                        // point.
                        pickupOrdropoffLocation = 1;
                        fetchAddressFromCurrentCameraPosition = true;
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(dropoffLocationLatLng, 16));
                    } else {
                        dropoffLocationLatLng = null;

                        // No dropoff returned, so launch the find address page to allow picking of
                        // the dropoff address
                        textView_dropoffLocation.callOnClick();

                        linearLayout_generalPickupView.setBackgroundColor(Color.parseColor("#cccccc"));
                        linearLayout_generalDropoffView.setBackgroundColor(Color.parseColor("#ffffff"));
                        // 0 marks pickup as the location being edited, and the pickup row is
                        // highlighted grey.
                        pickupOrdropoffLocation = 0;
                        fetchAddressFromCurrentCameraPosition = true;
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pickupLocationLatLng, 16));
                    }
                }
                break;
            }
            case 1: {
                switch (resultCode) {
                    case RESULT_CANCELED:
                        // Request code 1: the user declined to turn on location.
                        Toast.makeText(MainActivity.this, "Please, enable GPS!", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
                break;
            }
            case 7: {
                if (resultCode == RESULT_OK) {
                    goToOrderActivity(data);
                }
                break;
            }
            case 999:
                if (resultCode == RESULT_OK) {
                    // Only a logged-out user gets the restored screen.
                    if (Utils.getClientId() == null) {
                        restoreScreen();
                    }
                }
                break;
            default:
                break;
        }
    }

}
