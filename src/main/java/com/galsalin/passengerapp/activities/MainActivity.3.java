package com.galsalin.passengerapp.activities;
import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.fragments.DatePickerFragment;
import com.galsalin.passengerapp.fragments.DateTimePickerFragment;
import com.galsalin.passengerapp.fragments.FindAddressFragment;
import com.galsalin.passengerapp.fragments.TimePickerFragment;
import com.galsalin.passengerapp.fragments.TimelyBookingDurationDialogFragment;
import com.galsalin.passengerapp.utils.PermissionUtils;
import com.galsalin.passengerapp.utils.TimelyBookingDuration;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MainActivity extends AppCompatActivity
        implements OnMapReadyCallback,
                    ActivityCompat.OnRequestPermissionsResultCallback,  //interface for Callback when a permission has been accepted or denied
                    GoogleApiClient.ConnectionCallbacks,
                    GoogleApiClient.OnConnectionFailedListener,
                    FindAddressFragment.OnResultAddressSelectedListener,
                    DatePickerFragment.OnDateSelectedListener,
                    TimePickerFragment.OnTimeSelectedListener,
                    DateTimePickerFragment.OnDateTimeSelectedListener,
                    TimelyBookingDurationDialogFragment.OnTimelyBookingDurationDialogFragmentInteractionListener {

    //region variables
    View horizontalScrollView_mainHSV;
    RelativeLayout relativeLayout_mainAddressBar;
    LinearLayout linearLayout_mainBottom,
                    linearLayout_generalPickupView,
                    linearLayout_generalDropoffView,
                    linearLayout_noteToDriver,
                    linearLayout_advancedPickupDateTime;
    ImageView imageView_lozenge,
                imageView_goToPickupAddress;
    TextView textView_pickupLocationAddress,
                textView_pickupLocationPostCode,
                textView_dropoffLocationAddress,
                textView_dropoffLocationPostCode,
                textView_advancedPickupDate,
                textView_advancedPickupTime,
                textView_pickupTime;
    EditText editText_noteToDriver;
    private ProgressDialog dlg_initialAddressFetch;
    ImageButton imageButton_setPickupDateTime,
                imageButton_checkOrderAvailability;
    ProgressBar progressBar_circle;

    private GoogleMap mMap;
    private LatLng myCurrentLocationLatLng;
    private GoogleMap.OnMyLocationChangeListener myLocationChangeListener;
    private GoogleMap.OnCameraChangeListener cameraChangeListener;
    private ActionBarDrawerToggle mDrawerToggle;

    CameraPosition currentCameraPosition;
    Address currentCameraAddress;

    /**
     * "Unknown" is the sentinel for a missing address, postcode or lat/long. The lat/long fields
     * otherwise hold "lat, lng".
     */
    private String pickupLocationAddress,
                    pickupLocationPostcode,
                    pickupLocationLatLong,
                    dropoffLocationAddress,
                    dropoffLocationPostcode,
                    dropoffLocationLatLong;

    /**
     * A null dropoffLocationLatLng after a dropoff search returns no place means "Free Drive".
     */
    LatLng pickupLocationLatLng,
            dropoffLocationLatLng;

    /**
     * When false, the next camera arrival keeps the address the user picked instead of
     * reverse-geocoding the new centre.
     */
    boolean fetchAddressFromCurrentCameraPosition;
    //endregion

    //region Advanced Booking Variables
    boolean showMyLocation,
            isAdvancedJobSet,
            goToPickupAddress;

    int pickupOrdropoffLocation, //0 means pickup location, 1 means dropoff location
            pickupDateTimeYear,
            pickupDateTimeMonth,
            pickupDateTimeDay,
            pickupDateTimeHour,
            pickupDateTimeMinute;

    Date pickupTimeDate;
    /**
     * This holds the pickup time in UTC, formatted as yyyy-MM-dd'T'HH:mm:ss.
     */
    private String pickupTimeUTC;

    String orderId;
    //endregion

    /**
     * Flag indicating whether a requested permission has been denied after returning in
     * {@link #onRequestPermissionsResult(int, String[], int[])}.
     */
    private boolean mShowPermissionDeniedDialog;

    //region address
    /**
     * The formatted location address.
     */
    protected String mAddressOutput;

    /**
     * Tracks whether the user has requested an address.
     */
    protected boolean mAddressRequested;
    //endregion

    //region Google Api Client Variables
    /**
     * Provides the entry point to Google Play services.
     */
    public static GoogleApiClient mGoogleApiClient;
    //endregion

    private void goToOrderActivity(Intent data) {
        //region send order details to OrderActivity
        Intent intent = new Intent(MainActivity.this, OrderActivity.class);
        intent.putExtra("orderId", data.getStringExtra("orderId"));
        intent.putExtra("fromLocation", data.getStringExtra("fromLocation"));
        intent.putExtra("fromLocationPostcode", data.getStringExtra("fromLocationPostcode"));
        intent.putExtra("fromLocationLatLong", data.getStringExtra("fromLocationLatLong"));
        intent.putExtra("toLocation", data.getStringExtra("toLocation"));
        intent.putExtra("toLocationPostcode", data.getStringExtra("toLocationPostcode"));
        intent.putExtra("toLocationLatLong", data.getStringExtra("toLocationLatLong"));
        intent.putExtra("orderState", data.getStringExtra("orderState"));
        intent.putExtra("rating", data.getStringExtra("rating"));
        intent.putExtra("totalPrice", data.getStringExtra("totalPrice"));
        intent.putExtra("paymentType", data.getStringExtra("paymentType"));
        intent.putExtra("isCurrentlyOngoing", data.getBooleanExtra("isCurrentlyOngoing", false));
        // Request code 777 identifies the result that comes back from OrderActivity. Missing
        // string extras are forwarded as null, and isCurrentlyOngoing defaults to false.
        startActivityForResult(intent, 777);
        //endregion
    }

    //region Navigation Drawer
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle is checked first, so the home button opens the drawer before any menu
        // item is handled.
        if (mDrawerToggle.onOptionsItemSelected(item)){
            return true;
        }

        switch(item.getItemId()) {
            default:
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);

        }

    }
    //endregion

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        //keep the map content clear of the address bar at the top and the controls at the bottom
        int top_padding_in_pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
        int bottom_padding_in_pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, getResources().getDisplayMetrics());
        imageView_lozenge.getHeight();
        imageView_lozenge.getWidth();
        mMap.setPadding(0, top_padding_in_pixels, 0, bottom_padding_in_pixels);

        mMap.setOnMyLocationChangeListener(myLocationChangeListener);
        mMap.setOnCameraChangeListener(cameraChangeListener);
        // This runs after mMap is assigned, so checkReady passes and the location layer can be
        // enabled.
        updateMyLocation();
    }

    //MOVE TO MY CURRENT LOCATION ******
    private void moveToMyCurrentLocation(){
        if (mMap != null) {
            // Move the camera to current location
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myCurrentLocationLatLng, 16)); //NB 16 = zoom - Larger the number, higher zoom

            //Set boolean showMyLocation to false so that if user pans to current position, current position is not forcibly repeated
            showMyLocation = false;

            orderId = PreferenceManager.getDefaultSharedPreferences(this).getString("orderId", null);
            if(orderId != null){

            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save whether an address has been requested and the last address output.
        savedInstanceState.putBoolean("address-request-pending", mAddressRequested);
        // The saved state is written under these keys, so any code that restores it must use the
        // same keys.
        savedInstanceState.putString("location-address", mAddressOutput);
        super.onSaveInstanceState(savedInstanceState);
    }

    //***************** region PERMISSIONS FOR MAP ON M device -----------------------------------------------------

    /**
     * Enables the My Location layer if the fine location permission has been granted.
     */
    private void updateMyLocation() {
        if (!checkReady()) {
            return;
        }
        // 1. Check if permission has been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        } else {
            // 2. Otherwise, request permission
            PermissionUtils.requestPermission(this, 1,
                    Manifest.permission.ACCESS_FINE_LOCATION, false);
        }
    }

    /**
     * Checks if the map is ready. This should be called prior to calling any methods on GoogleMap.
     */
    private boolean checkReady() {
        // This shows a toast every time the map is not ready yet.
        if (mMap == null) {
            Toast.makeText(this, R.string.map_not_ready, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Results for any other request code are not handled here.
        if (requestCode != 1) {
            return;
        }

        if (PermissionUtils.isPermissionGranted(permissions, grantResults,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            try {
                // Enable the my location layer if the permission has been granted.
                mMap.setMyLocationEnabled(true);
            }
            catch(SecurityException e) {
                // If the permission was granted but enabling still throws, the activity closes
                // instead of running on without location.
                finish();
            }
        } else {
            // Remember that the permission was denied.
            mShowPermissionDeniedDialog = true;
        }

    }
    //endregion

    //shows the address found for the current camera position
    protected void displayAddressOutput(Address address) {
        // The progress dialog is dismissed on every call, including when the bottom bar is visible
        // and nothing else is updated.
        dlg_initialAddressFetch.dismiss();
        if (linearLayout_mainBottom.getVisibility() == View.VISIBLE) {

        }
        else{
            if (address == null) {
                if(pickupOrdropoffLocation == 0){
                    pickupLocationAddress = "Unknown";
                    pickupLocationPostcode = "Unknown";
                    pickupLocationLatLong = "Unknown";
                }
                else if(pickupOrdropoffLocation == 1){
                    dropoffLocationAddress = "Unknown";
                    dropoffLocationPostcode = "Unknown";
                    dropoffLocationLatLong = "Unknown";
                }

                textView_pickupLocationPostCode.setVisibility(View.INVISIBLE);
                textView_pickupLocationAddress.setText(mAddressOutput);
            }

            else {
                if(pickupOrdropoffLocation == 0) { // location is the pickup location
                    currentCameraAddress = address;
                    pickupLocationAddress = "Unknown";
                    pickupLocationAddress = currentCameraAddress.getAddressLine(0) + ", " + currentCameraAddress.getLocality();
                    pickupLocationPostcode = currentCameraAddress.getPostalCode();
                    if(pickupLocationPostcode == null || pickupLocationPostcode.equals(""))
                    {
                        pickupLocationPostcode = "Unknown";
                    }
                    else{
                        pickupLocationAddress = pickupLocationAddress.replace(pickupLocationPostcode, "");
                    }
                    ;
                    // The stored point is the camera centre, not the geocoded Address coordinates.
                    // It uses "lat, lng" with a comma and a space, the same format as the
                    // place-picker path.
                    pickupLocationLatLong = currentCameraPosition.target.latitude + ", " + currentCameraPosition.target.longitude;
                    pickupLocationLatLng = new LatLng(currentCameraPosition.target.latitude, currentCameraPosition.target.longitude);

                    String address_string = address.getAddressLine(0);
                    String postalCode = address.getPostalCode();
                    String locality = address.getLocality();

                    // The label shows "locality, postcode", or whichever of the two is present.
                    // When both are empty the text is cleared but the visibility is left as it
                    // was.
                    if (postalCode == null || postalCode.equals("")) {
                        if (locality == null || locality.equals("")) {
                            textView_pickupLocationPostCode.setText("");
                        }
                        else {
                            textView_pickupLocationPostCode.setVisibility(View.VISIBLE);
                            textView_pickupLocationPostCode.setText(locality);
                        }
                    } else {
                        textView_pickupLocationPostCode.setVisibility(View.VISIBLE);
                        if (locality == null || locality.equals("")) {
                            textView_pickupLocationPostCode.setText(postalCode);
                        } else {
                            textView_pickupLocationPostCode.setText(locality + ", " + postalCode);
                        }

                        address_string = address_string.replace(postalCode, "");
                    }

                    textView_pickupLocationAddress.setText(address_string);
                }

                else if(pickupOrdropoffLocation == 1){ // location is the dropoff location
                    currentCameraAddress = address;
                    dropoffLocationAddress = "Unknown";
                    dropoffLocationAddress = currentCameraAddress.getAddressLine(0) + ", " + currentCameraAddress.getLocality();

                    dropoffLocationPostcode = currentCameraAddress.getPostalCode();
                    if(dropoffLocationPostcode == null || dropoffLocationPostcode.equals(""))
                    {
                        dropoffLocationPostcode = "Unknown";
                    }
                    else{
                        dropoffLocationAddress = dropoffLocationAddress.replace(dropoffLocationPostcode, "");
                    }
                    ;
                    dropoffLocationLatLong = currentCameraPosition.target.latitude + ", " + currentCameraPosition.target.longitude;
                    dropoffLocationLatLng = new LatLng(currentCameraPosition.target.latitude, currentCameraPosition.target.longitude);

                    String address_string = address.getAddressLine(0);
                    String postalCode = address.getPostalCode();
                    String locality = address.getLocality();

                    if (postalCode == null || postalCode.equals("")) {
                        if (locality == null || locality.equals("")) {
                            textView_dropoffLocationPostCode.setText("");
                        }
                        else {
                            textView_dropoffLocationPostCode.setVisibility(View.VISIBLE);
                            textView_dropoffLocationPostCode.setText(locality);
                        }
                    } else {
                        textView_dropoffLocationPostCode.setVisibility(View.VISIBLE);
                        if (locality == null || locality.equals("")) {
                            textView_dropoffLocationPostCode.setText(postalCode);
                        } else {
                            textView_dropoffLocationPostCode.setText(locality + ", " + postalCode);
                        }

                        address_string = address_string.replace(postalCode, "");
                    }

                    textView_dropoffLocationAddress.setText(address_string);

                    // This is a one-shot return to pickup once the dropoff has resolved. It
                    // highlights the pickup bar, switches the side back to 0 and re-enables
                    // geocoding for the arrival. pickupLocationLatLng must already be set.
                    if (goToPickupAddress == true){
                        linearLayout_generalPickupView.setBackgroundColor(Color.parseColor("#cccccc"));
                        linearLayout_generalDropoffView.setBackgroundColor(Color.parseColor("#ffffff"));
                        pickupOrdropoffLocation = 0;
                        fetchAddressFromCurrentCameraPosition = true;

                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pickupLocationLatLng, 16));
                        goToPickupAddress = false;
                    }
                }
            }
        }
    }

    //region if something gets entered into the address bar, pick it up and show on map
    public void onFindAddressSelected(int fromORtoORnone){
        //show findAddressFragment

        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // Any earlier dialog with this tag is removed first, so only one address finder is open at
        // a time.
        Fragment prev = fm.findFragmentByTag("find_address_dialog");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        // With this on the back stack, Back dismisses the dialog and pops the transaction.
        fragmentTransaction.addToBackStack(null);

        // Create and show the dialog
        //Passes the visible map bounds to the dialog via newInstance.

        FindAddressFragment findAddressFragment = FindAddressFragment.newInstance(this, fromORtoORnone, mGoogleApiClient, mMap.getProjection().getVisibleRegion().latLngBounds);
        findAddressFragment.show(fragmentTransaction, "find_address_dialog");

    }

    @Override
    public void OnResultAddressSelected(int fromOrToOrNone, Place place) {
        //initialise address to null
        Address address = null;
        //build the address from the selected place, if any
        if (place != null){
            address = new Address(place.getLocale());
            address.setLatitude(place.getLatLng().latitude);
            address.setLongitude(place.getLatLng().longitude);
            String placeName = place.getName().toString();
            String placeAddress = place.getAddress().toString();
            if(placeAddress.contains(placeName)) {
                placeName = "";
            }

            //manages duplication in the address.
            // (Assumes address values are separated by spaces in sequential order)
            // Compares each address item and if a later item is contained in an earlier one it removes the later one
            // NB inner j loop only needs to check the following values against each listNo
            // as the earlier values have already been sorted out
            int i;
            // The loop blanks any later token that is a substring of an earlier one, not only
            // exact repeats. For example, "Ab Abc c" gives "Ab Abc  ", because "Abc" contains "c".
            // A one-token address is left as it is.
            String[] subStrings = placeAddress.split(" ");
            if (subStrings.length > 1)
            {
                for (i = 0; i < subStrings.length-1; i++){
                    for (int j = i + 1; j < subStrings.length; j++)
                        if(!subStrings[j].equals("")) { //as some values have been already set to ""
                            if (subStrings[i].contains(subStrings[j])) {
                                subStrings[j] = "";
                            }
                        }
                }

                // The rebuild adds a space after every token, blanked ones included, so the result
                // keeps a trailing space and doubled spaces where tokens were removed.
                placeAddress = "";
                for (i = 0; i < subStrings.length; i++) {
                    placeAddress += subStrings[i] + " ";
                }
        }

        if (!placeName.equals("")){placeAddress = placeName + ", " + placeAddress;}
        address.setAddressLine(0, placeAddress);

        address.setPhone(place.getPhoneNumber().toString());
    }

    //////////////// THEN, DEPENDING ON SELECTION, DISPLAY IN MAIN ACTIVITY BARS

    if (address != null) {
        //*************** pickup location is selected *************
        if (fromOrToOrNone == 0) {
            //get details from retrieved address

            pickupLocationAddress = address.getAddressLine(0);
            // Unlike the map path, a picked place stores "Unknown" as its postcode. The Address
            // built above never gets a postal code set, so the label below is set from null.
            pickupLocationPostcode = "Unknown";
            pickupLocationLatLong = address.getLatitude() + ", " + address.getLongitude();
            pickupLocationLatLng = new LatLng(address.getLatitude(), address.getLongitude());

            //display address and location
            textView_pickupLocationAddress.setText(pickupLocationAddress);
            textView_pickupLocationPostCode.setText(address.getPostalCode());

            //don't search for address (from current camera position) when reach new location
            //as not actually moved map - just returning address the user clicked on
            fetchAddressFromCurrentCameraPosition = false;

            //move map to the selected location
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pickupLocationLatLng, 16));
            // This is set after the move, so later address results from displayAddressOutput fill
            // the pickup side.
            pickupOrdropoffLocation = 0;
        }
        //*************** dropoff location is selected *************
        else if (fromOrToOrNone == 1) {
            //get details from retrieved address

            dropoffLocationAddress = address.getAddressLine(0);
            dropoffLocationPostcode = "Unknown";
            dropoffLocationLatLong = address.getLatitude() + ", " + address.getLongitude();
            dropoffLocationLatLng = new LatLng(address.getLatitude(), address.getLongitude());

            //display address and location
            textView_dropoffLocationAddress.setText(dropoffLocationAddress);
            textView_dropoffLocationPostCode.setText(address.getPostalCode());

            //don't search for address (from current camera position) when reach new location
            //as not actually moved map - just returning address the user clicked on
            fetchAddressFromCurrentCameraPosition = false;

            //move map to the selected location
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(dropoffLocationLatLng, 16));
            pickupOrdropoffLocation = 1;
        }

        linearLayout_mainBottom.setVisibility(View.GONE);
        horizontalScrollView_mainHSV.setVisibility(View.VISIBLE);
        relativeLayout_mainAddressBar.setVisibility(View.VISIBLE);

        editText_noteToDriver.setText("");
        linearLayout_noteToDriver.setVisibility(View.GONE);
    }

    //if no dropoff address set, then set "Free Drive"
    else{
        // A null result for the dropoff side means "Free Drive". dropoffLocationLatLng becomes
        // null and the strings fall back to the "Unknown" sentinel. A null result for any other
        // side changes nothing.
        if(fromOrToOrNone == 1){
            dropoffLocationLatLng = null;
            dropoffLocationAddress = "Unknown";
            dropoffLocationPostcode = "Unknown";
            dropoffLocationLatLong = "Unknown";
            textView_dropoffLocationAddress.setText("FREE DRIVE");
            textView_dropoffLocationPostCode.setVisibility(View.GONE);
            textView_dropoffLocationPostCode.setText("");
            // This runs whatever click listener is attached to imageView_goToPickupAddress, as if
            // the user had tapped it.
            imageView_goToPickupAddress.callOnClick();
        }

    }


}
    //endregion

    @Override
    public void OnDateSelected(int year, int month, int day){
        pickupDateTimeYear = year;
        pickupDateTimeMonth = month;
        pickupDateTimeDay = day;

        //launches timePickerFragment
        android.support.v4.app.DialogFragment newFragment = TimePickerFragment.newInstance(pickupDateTimeYear, pickupDateTimeMonth, pickupDateTimeDay);
        // The picked date waits in the fields until OnTimeSelected combines it with the time.
        newFragment.show(getSupportFragmentManager(), "timePicker");
    }

    @Override
    public void OnTimeSelected(int hourOfDay, int minute) {
        pickupDateTimeHour = hourOfDay;
        pickupDateTimeMinute = minute;

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // The five-argument Calendar.set keeps the seconds and milliseconds of the current time,
        // so the "ss" field shows the seconds at the moment the user picked. The month counts from
        // 0, as Calendar expects.
        calendar.set(pickupDateTimeYear, pickupDateTimeMonth, pickupDateTimeDay, pickupDateTimeHour, pickupDateTimeMinute);
        SimpleDateFormat simpleDateFormat_ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        simpleDateFormat_ISO8601.setTimeZone(TimeZone.getDefault());
        // ISO 8601 date and time, formatted in UTC
        pickupTimeDate = calendar.getTime();
        // The stored string is in UTC. For example, a local 14:30 in a zone one hour ahead of UTC
        // becomes "...T13:30:ss".
        simpleDateFormat_ISO8601.setTimeZone(TimeZone.getTimeZone("UTC"));
        pickupTimeUTC = simpleDateFormat_ISO8601.format(pickupTimeDate);


        // The display formats use the device time zone and default locale, so the month name is
        // localised and the time uses a 24-hour clock.
        SimpleDateFormat simpleDateFormat_date = new SimpleDateFormat("MMM dd, yyyy");
        simpleDateFormat_date.setTimeZone(TimeZone.getDefault());
        String pickupDate = simpleDateFormat_date.format(pickupTimeDate);
        textView_advancedPickupDate.setText(pickupDate);

        SimpleDateFormat simpleDateFormat_time = new SimpleDateFormat("HH:mm");
        simpleDateFormat_time.setTimeZone(TimeZone.getDefault());
        String pickupTime = simpleDateFormat_time.format(pickupTimeDate);
        textView_advancedPickupTime.setText(pickupTime);

        textView_pickupTime.setVisibility(View.GONE);
        linearLayout_advancedPickupDateTime.setVisibility(View.VISIBLE);
        imageButton_setPickupDateTime.setImageResource(R.drawable.calendar_green);
        // Setting this flag and showing the availability button marks the booking as advanced.
        isAdvancedJobSet = true;
        imageButton_checkOrderAvailability.setVisibility(View.VISIBLE);

    }

    @Override
    public void onDateTimeSelected(int year, int month, int day, int hour, int min){
        pickupDateTimeYear = year;
        pickupDateTimeMonth = month;
        pickupDateTimeDay = day;
        pickupDateTimeHour = hour;
        pickupDateTimeMinute = min;

        // This is the same conversion as OnTimeSelected, but with all five fields in one callback.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.set(pickupDateTimeYear, pickupDateTimeMonth, pickupDateTimeDay, pickupDateTimeHour, pickupDateTimeMinute);
        SimpleDateFormat simpleDateFormat_ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        simpleDateFormat_ISO8601.setTimeZone(TimeZone.getDefault());
        // ISO 8601 date and time, formatted in UTC
        pickupTimeDate = calendar.getTime();
        simpleDateFormat_ISO8601.setTimeZone(TimeZone.getTimeZone("UTC"));
        pickupTimeUTC = simpleDateFormat_ISO8601.format(pickupTimeDate);


        SimpleDateFormat simpleDateFormat_date = new SimpleDateFormat("MMM dd, yyyy");
        simpleDateFormat_date.setTimeZone(TimeZone.getDefault());
        String pickupDate = simpleDateFormat_date.format(pickupTimeDate);
        textView_advancedPickupDate.setText(pickupDate);

        SimpleDateFormat simpleDateFormat_time = new SimpleDateFormat("HH:mm");
        simpleDateFormat_time.setTimeZone(TimeZone.getDefault());
        String pickupTime = simpleDateFormat_time.format(pickupTimeDate);
        textView_advancedPickupTime.setText(pickupTime);

        textView_pickupTime.setVisibility(View.GONE);
        linearLayout_advancedPickupDateTime.setVisibility(View.VISIBLE);
        imageButton_setPickupDateTime.setImageResource(R.drawable.calendar_green);
        isAdvancedJobSet = true;
        // Unlike OnTimeSelected, this path also hides the progress bar and stops the
        // nearest-drivers alarm.
        progressBar_circle.setVisibility(View.GONE);
        imageButton_checkOrderAvailability.setVisibility(View.VISIBLE);

        stopGetNearestDriversAlarmManager();

    }

    //called when the Timely booking duration dialog returns the chosen duration
    @Override
    public void onTimelyBookingDurationDialogFragmentInteraction(TimelyBookingDuration chosenTimelyBookingDuration) {
        // Only the duration in minutes is passed on to the price calculation.
        calculateTimelyPrice(chosenTimelyBookingDuration.getDurationInMinutes());
    }
}
