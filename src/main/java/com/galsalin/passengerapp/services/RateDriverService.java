/*
 * Reports a passenger's rating of a driver for one order. onHandleIntent reads the order id and
 * rating from the starting intent, nests the rating payload inside a DriverRating envelope and
 * passes it to HttpRequests.HttpPostRequests. Nothing is reported back to the caller, and the
 * returned string is discarded.
 */
package com.galsalin.passengerapp.services;

import android.app.IntentService;
import android.content.Intent;

import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.HttpRequests;
import com.galsalin.passengerapp.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class RateDriverService extends IntentService {

    private static final String TAG = "RateDriverIS";

    /**
     * The platform creates the service through this public no-argument constructor when it is
     * started with an intent.
     */
    public RateDriverService() {
        super("RateDriverService");
    }

    public RateDriverService(String name) {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String orderId = intent.getStringExtra("orderId");
        // If there is no "rating" extra, the rating defaults to 3.0. The float is widened to
        // double by put, and a NaN or infinite value makes put throw, which leaves Rating out of
        // the payload.
        float rating = intent.getFloatExtra("rating", 3.0f);


        JSONObject payloadJsonObject = new JSONObject();
        try {
            payloadJsonObject.put("Message", "Android Passenger App Rating");
            payloadJsonObject.put("OperatorUserId", "demooperator1");
            payloadJsonObject.put("Rating", rating);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ConnectionId", "Not Needed");
            // A missing "orderId" extra gives null, and JSONObject.put with a null value removes
            // the key, so OrderId is then absent.
            jsonObject.put("OrderId", orderId);
            jsonObject.put("SenderId", Utils.getClientId());
            jsonObject.put("PayloadType", "DriverRating");
            jsonObject.put("Initiator", "Passenger");
            jsonObject.put("Message", Constants.AppNameAndVersion);
            jsonObject.put("Version", Constants.AppNameAndVersion);
            jsonObject.put("Payload", payloadJsonObject);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        HttpRequests.HttpPostRequests(HttpRequests.passenger_ratedriver, jsonObject);
    }
}
