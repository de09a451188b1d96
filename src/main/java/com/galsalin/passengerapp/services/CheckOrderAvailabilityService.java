/*
 * Asks the server whether a booking can be served. A queued intent carries the trip details, and
 * onHandleIntent copies them into a payload object. It wraps that payload in an envelope with
 * sender and version fields, posts it synchronously to the order-availability endpoint, and hands
 * the response string back through the ResultReceiver from the intent. mReceiver is written at the
 * start of each intent and read by deliverResultToReceiver, so delivery happens only after the
 * null check. The showPreviousFragment flag is never sent to the server; it is passed straight
 * through to the receiver.
 */
package com.galsalin.passengerapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.HttpRequests;
import com.galsalin.passengerapp.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckOrderAvailabilityService extends IntentService {
    private static final String TAG = "CheckDriverAvailabilityIS";
    /**
     * Set from each incoming intent. IntentService handles intents one at a time on its worker
     * thread, so each delivery uses the receiver of the intent being handled.
     */
    protected ResultReceiver mReceiver;

    /**
     * Ignores its argument and names the worker thread with TAG. Android creates services through
     * the no-argument constructor below.
     */
    public CheckOrderAvailabilityService(String name) {
        super(TAG);
    }

    public CheckOrderAvailabilityService() {
        super("CheckOrderAvailabilityService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the receiver passed in via the intent
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);
        // Read before the receiver check so it can be echoed back unchanged. It defaults to false
        // when the caller did not set it.
        boolean showPreviousFragment = intent.getBooleanExtra("showPreviousFragment", false);

        if (mReceiver == null) Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
        else {
            // Get the booking details passed in via the intent
            String carType = intent.getStringExtra("carType");
            String fromLocation = intent.getStringExtra("fromLocation");
            String fromLocationPostcode = intent.getStringExtra("fromLocationPostcode");
            String fromLocationLatLong = intent.getStringExtra("fromLocationLatLong");
            String toLocation = intent.getStringExtra("toLocation");
            String toLocationPostcode = intent.getStringExtra("toLocationPostcode");
            String toLocationLatLong = intent.getStringExtra("toLocationLatLong");
            String pickupTime = intent.getStringExtra("pickupTime");
            String paymentModel = intent.getStringExtra("paymentModel");
            // Defaults to 0 when absent, so TimelyMinutesBooked is then sent as 0.
            int timelyMinutesBooked = intent.getIntExtra("timelyMinutesBooked", 0);

            // Stays null when no car type is given. JSONObject.put with a null value removes the
            // key, so SpecialRequests is then left out rather than sent as an empty array. With a
            // car type, the array holds exactly that one entry.
            JSONArray specialReqArray = null;
            if(carType!=null) {
                specialReqArray = new JSONArray();
                specialReqArray.put(carType);
            }
            JSONObject payloadJsonObj = new JSONObject();
            try {
                // Any missing string extra is null and, by the same put rule, its key is dropped.
                // Luggage count, passenger count, payment type and booking type are fixed here
                // instead of taken from the intent.
                payloadJsonObj.put("FromLocation", fromLocation);
                payloadJsonObj.put("FromLocationPostcode", fromLocationPostcode);
                payloadJsonObj.put("FromLocationLatLong", fromLocationLatLong);
                payloadJsonObj.put("ToLocation", toLocation);
                payloadJsonObj.put("ToLocationPostcode", toLocationPostcode);
                payloadJsonObj.put("ToLocationLatLong", toLocationLatLong);
                payloadJsonObj.put("SpecialRequests", specialReqArray);
                payloadJsonObj.put("OperatorUserId", "demo_operator");
                payloadJsonObj.put("PickupTime", pickupTime);
                payloadJsonObj.put("PaymentType", Constants.Cash);
                payloadJsonObj.put("PaymentModel", paymentModel);
                payloadJsonObj.put("LuggageCount", 0);
                payloadJsonObj.put("PassengerCount", 1);
                // Falls back to the constant dummy id when no client id is known, so ClientId is
                // always present. The envelope below applies the same fallback to SenderId.
                if (Utils.getClientId()!=null)
                    payloadJsonObj.put("ClientId", Utils.getClientId());
                else
                    payloadJsonObj.put("ClientId", Constants.DummyClientId);
                payloadJsonObj.put("BookingType", "Passenger");
                payloadJsonObj.put("TimelyMinutesBooked", timelyMinutesBooked);

            } catch (JSONException e) {
                // A failed put only prints the trace; the partly filled object is still wrapped
                // and posted.
                e.printStackTrace();
            }

            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("ConnectionId", "Not Needed");
                jsonObj.put("OrderId", "null");
                if (Utils.getClientId()!=null) {
                    jsonObj.put("SenderId", Utils.getClientId());
                }
                else {
                    jsonObj.put("SenderId", Constants.DummyClientId);
                }
                jsonObj.put("PayloadType", "DriverAvailability");
                jsonObj.put("Initiator", "Passenger");
                jsonObj.put("Message", Constants.AppNameAndVersion);
                jsonObj.put("Version", Constants.AppNameAndVersion);
                // The payload is nested as a JSON object, not as a serialized string.
                jsonObj.put("Payload", payloadJsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Blocking call, made on the IntentService worker thread rather than the main thread.
            String result = HttpRequests.HttpPostRequests(HttpRequests.order_availability, jsonObj);

            deliverResultToReceiver(result, showPreviousFragment);

        }
    }

    /**
     * Sends the result and the showPreviousFragment flag to the receiver.
     */
    private void deliverResultToReceiver(String result, boolean showPreviousFragment) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        bundle.putBoolean("showPreviousFragment", showPreviousFragment);
        // Result code is always 0. The receiver tells outcomes apart by the result string, which
        // is stored exactly as HttpPostRequests returned it.
        mReceiver.send(0, bundle);
    }
}
