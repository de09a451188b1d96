/*
 * Confirms an existing order. onHandleIntent builds a payload of payment and note details for the
 * given order id and wraps it in an envelope. It posts the envelope to the client-booking endpoint
 * on the worker thread and returns the response, together with the order id, to the ResultReceiver
 * carried by the intent. mReceiver is set per intent and must be non-null before
 * deliverResultToReceiver runs, which the null check ensures.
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

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmBookingService extends IntentService {
    private static final String TAG = "ConfirmBookingIS";
    protected ResultReceiver mReceiver;

    /**
     * Ignores its argument and uses TAG as the worker-thread name. Android uses the no-argument
     * constructor.
     */
    public ConfirmBookingService(String name) {
        super(TAG);
    }

    public ConfirmBookingService() {
        super("ConfirmBookingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the receiver passed in via the intent
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        if (mReceiver == null) Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
        else {
            // Any of these extras is null when the caller omits it.
            String orderId = intent.getStringExtra("orderId");
            String paymentMethod = intent.getStringExtra("paymentMethod");
            String paymentReference = intent.getStringExtra("paymentReference");
            String paymentModel = intent.getStringExtra("paymentModel");
            String noteToDriver = intent.getStringExtra("noteToDriver");

            JSONObject policyJsonObj = new JSONObject();
            try {
                policyJsonObj.put("OperatorUserId", "demo_operator");
                // No fallback id is used here. If getClientId returns null, JSONObject.put removes
                // the key, so ClientId and, below, SenderId are left out. Null payment or note
                // values are dropped the same way.
                policyJsonObj.put("ClientId", Utils.getClientId());
                policyJsonObj.put("Message", "Confirm Booking");
                policyJsonObj.put("PaymentModel", paymentModel);
                policyJsonObj.put("PaymentMethod", paymentMethod);
                policyJsonObj.put("PaymentReference", paymentReference);
                policyJsonObj.put("Notes", noteToDriver);
            } catch (JSONException e) {
                // A failed put only prints the trace; the request is still posted with whatever
                // fields were set.
                e.printStackTrace();
            }
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("Initiator", "Passenger");
                jsonObj.put("OrderId", orderId);
                jsonObj.put("SenderId", Utils.getClientId());
                jsonObj.put("PayloadType", "ConfirmBooking");
                jsonObj.put("Payload", policyJsonObj);
                jsonObj.put("Message", Constants.AppNameAndVersion);
                jsonObj.put("Version", Constants.AppNameAndVersion);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String result = HttpRequests.HttpPostRequests(HttpRequests.order_clientbooking, jsonObj);

            // The order id is echoed back so the receiver can match the response to the order it
            // confirmed.
            deliverResultToReceiver(result, orderId);

        }
    }

    /**
     * Sends the result and the order id to the receiver.
     */
    private void deliverResultToReceiver(String result, String orderId) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        bundle.putString("orderId", orderId);
        mReceiver.send(0, bundle);
    }
}
