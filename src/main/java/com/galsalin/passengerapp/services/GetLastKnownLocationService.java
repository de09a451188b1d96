package com.galsalin.passengerapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.galsalin.passengerapp.activities.MainActivity;
import com.galsalin.passengerapp.utils.Constants;

/**
 * Reports the device's last known position, as MainActivity reads it, under "lat" and "lon". Both
 * are left out when there is no MainActivity, while it is stopped (its location client is then
 * disconnected and would throw) or when there is no fix yet.
 */
public class GetLastKnownLocationService extends IntentService {
    private static final String TAG = "GetLastKnownLocationIS";
    protected ResultReceiver mReceiver;

    public GetLastKnownLocationService(String name) {
        super(TAG);
    }

    public GetLastKnownLocationService() {
        super("GetLastKnownLocationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the receiver passed in via the intent
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        if (mReceiver == null) Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
        else {
            Location location = null;
            if (MainActivity.mainActivity != null && MainActivity.mGoogleApiClient.isConnected()) {
                location = MainActivity.mainActivity.getLastKnownLocation();
            }

            Bundle bundle = new Bundle();
            if (location != null) {
                bundle.putString("lat", String.valueOf(location.getLatitude()));
                bundle.putString("lon", String.valueOf(location.getLongitude()));
            }
            mReceiver.send(0, bundle);
        }
    }
}
