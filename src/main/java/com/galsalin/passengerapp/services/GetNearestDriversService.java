package com.galsalin.passengerapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.galsalin.passengerapp.activities.MainActivity;
import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.HttpRequests;
import com.galsalin.passengerapp.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the drivers nearest to a point. An alarm starts it, so it reports to the
 * receiver held in a static field of MainActivity, not one carried in the intent. The point goes
 * back with the answer, so the receiver can poll the same place again.
 */
public class GetNearestDriversService extends IntentService {

    protected ResultReceiver mReceiver;

    private static final String TAG = "GetNearestDriversIS";

    /**
     * Counts the answers delivered since the process started, for the receiver's log.
     */
    private static int count;

    public GetNearestDriversService(String name) {
        super(TAG);
    }

    public GetNearestDriversService() {
        super("GetNearestDriversService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        mReceiver = MainActivity.getNearestDriversResultReceiver;
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        double latitude = intent.getDoubleExtra("latitude", 0);
        double longitude = intent.getDoubleExtra("longitude", 0);

        JSONObject payloadJsonObject = new JSONObject();
        try {
            payloadJsonObject.put("OperatorUserId", "demooperator1");
            // Formatted "lat,lon", e.g. "51.5,-0.12".
            payloadJsonObject.put("PassengerLocation", latitude + "," + longitude);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Initiator", "Passenger");
            jsonObject.put("SenderId", Utils.getClientId());
            jsonObject.put("PayloadType", "NearestDriver");
            jsonObject.put("Message", Constants.AppNameAndVersion);
            jsonObject.put("Version", Constants.AppNameAndVersion);
            jsonObject.put("Payload", payloadJsonObject);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        String response = HttpRequests.HttpPostRequests(HttpRequests.driver_nearest, jsonObject);
        deliverResultToReceiver(response, latitude, longitude);
    }

    private void deliverResultToReceiver(String result, double latitude, double longitude) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);
        bundle.putInt("count", ++count);
        mReceiver.send(0, bundle);
    }
}
