/*
 * Posts an order's pickup location, as payload type NearestDriver, to the driver_myDriver endpoint
 * and hands the response plus the order id to a receiver. Unlike services that read the receiver
 * from the intent, this one reads the static field
 * OrderActivity.trackDriverToPickupResultReceiver. That field must therefore be set before the
 * service is started. Each queued run reports to whatever the field holds at the moment that run
 * begins.
 */
package com.galsalin.passengerapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.galsalin.passengerapp.activities.OrderActivity;
import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.HttpRequests;
import com.galsalin.passengerapp.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackDriverToPickupService extends IntentService {

    protected ResultReceiver mReceiver;

    private static final String TAG = "TrackDriverToPickupIS";

    public TrackDriverToPickupService(String name) {
        super(TAG);
    }

    public TrackDriverToPickupService() {
        super("TrackDriverToPickupService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Read from the activity's static field rather than from the intent. If the field is null
        // when a run starts, that run posts nothing.
        mReceiver = OrderActivity.trackDriverToPickupResultReceiver;
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        String pickupLocationLat = intent.getStringExtra("pickupLocationLat");
        String pickupLocationLon = intent.getStringExtra("pickupLocationLon");
        String orderId = intent.getStringExtra("orderId");

        JSONObject payloadJsonObject = new JSONObject();
        try {
            payloadJsonObject.put("OperatorUserId", "demooperator1");
            // Both coordinates are required. For example, "32.08" and "34.78" become
            // "32.08,34.78". If either is missing, PassengerLocation is omitted and the payload
            // holds only OperatorUserId.
            if(pickupLocationLat != null && pickupLocationLon != null) {
                String passengerLocation = pickupLocationLat + "," + pickupLocationLon;
                payloadJsonObject.put("PassengerLocation", passengerLocation);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Initiator", "Passenger");
            jsonObject.put("OrderId", orderId);
            // Unlike the account services, SenderId here is the stored client id from
            // Utils.getClientId().
            jsonObject.put("SenderId", Utils.getClientId());
            jsonObject.put("PayloadType", "NearestDriver");
            jsonObject.put("Message", Constants.AppNameAndVersion);
            jsonObject.put("Version", Constants.AppNameAndVersion);
            jsonObject.put("Payload", payloadJsonObject);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        String response = HttpRequests.HttpPostRequests(HttpRequests.driver_myDriver, jsonObject);
        // The order id is passed back with the response, so a receiver that sees several queued
        // runs can match each reply to its order.
        deliverResultToReceiver(response, orderId);
    }
    private void deliverResultToReceiver(String result, String orderId) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        bundle.putString("orderId", orderId);
        mReceiver.send(0, bundle);
    }
}
