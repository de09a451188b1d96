/*
 * Turns a Location into a street address. onHandleIntent reads the location extra and geocodes it
 * through HttpRequests using the primary locale. It reports either the first matching Address with
 * SUCCESS_RESULT or an error message with FAILURE_RESULT. Both outcomes go under the same
 * RESULT_DATA_KEY, a String on failure and a Parcelable Address on success, so the receiver must
 * check the result code before reading it.
 */
package com.galsalin.passengerapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.HttpRequests;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {
    private static final String TAG = "FetchAddressIS";
    protected ResultReceiver mReceiver;

    public FetchAddressIntentService(String name) {
        super(TAG);
    }

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts empty so later steps can tell whether an earlier step already set a message.
        String errorMessage = "";

        // Get the receiver passed in via the intent
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        if (mReceiver == null) Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
        else {
            // Get the location data passed in via the intent
            Location location = intent.getParcelableExtra(Constants.LOCATION_DATA_EXTRA);

            // With no location there is nothing to geocode, so failure is reported at once.
            if (location == null) {
                errorMessage = getString(R.string.no_location_data_provided);
                Log.wtf(TAG, errorMessage);
                deliverResultToReceiver(Constants.FAILURE_RESULT, errorMessage, null);
            } else {
                List<Address> addresses = null;
                try {
                    Locale locale;
                    // Configuration.getLocales exists from API 24 (N), while older releases only
                    // have the locale field. Either way the first, primary locale is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        locale = getResources().getConfiguration().getLocales().get(0);
                    } else {
                        locale = getResources().getConfiguration().locale;
                    }
                    addresses = HttpRequests.getGeocodedAddress(location.getLatitude(), location.getLongitude(), locale);

                    Log.i(TAG, "================================================");
                    Log.i(TAG, "Lat: "+location.getLatitude()+", Lon: "+location.getLongitude());

                } catch (IllegalArgumentException e) {
                    // Keeps the invalid-coordinates message and leaves addresses null, so the
                    // check below reports failure with this message.
                    errorMessage = getString(R.string.invalid_lat_long_used);
                    Log.e(TAG, errorMessage + ". " +
                            "Latitude = " + location.getLatitude() +
                            ", Longitude = " + location.getLongitude(), e);
                }
                if (addresses == null || addresses.size() == 0) {
                    // Replaced only when empty, so a message set in the catch is kept over the
                    // generic no-address one.
                    if (errorMessage.isEmpty()) {
                        errorMessage = getString(R.string.no_address_found);
                        Log.e(TAG, errorMessage);
                    }
                    deliverResultToReceiver(Constants.FAILURE_RESULT, errorMessage, null);
                } else {
                    // Only the first result is used; any further matches are ignored.
                    Address address = addresses.get(0);
                    ArrayList<String> addressFragments = new ArrayList<String>();

                    for (int i = 0; i < address.getMaxAddressLineIndex(); i++) {
                        addressFragments.add(address.getAddressLine(i));
                    }
                    Log.i(TAG, getString(R.string.address_found));
                    // errorMessage is empty here and is not stored, because a non-null address
                    // takes the Parcelable branch in deliverResultToReceiver.
                    deliverResultToReceiver(Constants.SUCCESS_RESULT, errorMessage, address);
                }
            }
        }
    }

    /**
     * Sends a resultCode and either the address or the error message to the receiver.
     */
    private void deliverResultToReceiver(int resultCode, String message, Address address) {
        Bundle bundle = new Bundle();
        if (address == null)
            bundle.putString(Constants.RESULT_DATA_KEY, message);
        else
            bundle.putParcelable(Constants.RESULT_DATA_KEY, address);
        mReceiver.send(resultCode, bundle);
    }
}
