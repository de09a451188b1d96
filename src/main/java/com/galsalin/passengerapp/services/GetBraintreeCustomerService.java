/*
 * Fetches the current client's customer record from the payment backend. onHandleIntent builds a
 * payload with the operator and client id and wraps it in an envelope. It posts the envelope
 * synchronously on the worker thread and returns the response string to the ResultReceiver from
 * the intent. Nothing besides the receiver is read from the intent.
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

public class GetBraintreeCustomerService extends IntentService {
    private static final String TAG = "GetBraintreeTokenIS";
    protected ResultReceiver mReceiver;

    /**
     * Ignores its argument and uses TAG. Android creates the service through the no-argument
     * constructor.
     */
    public GetBraintreeCustomerService(String name) {
        super(TAG);
    }

    public GetBraintreeCustomerService() {
        super("GetBraintreeCustomerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the receiver passed in via the intent
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        if (mReceiver == null) Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
        else {

            JSONObject payloadJsonObj = new JSONObject();
            try {
                payloadJsonObj.put("OperatorUserId", "demo_operator");
                // If getClientId returns null, JSONObject.put removes the key, so ClientId here
                // and SenderId below are omitted.
                payloadJsonObj.put("ClientId", Utils.getClientId());
            } catch (JSONException e) {
                // A failed put only prints the trace; the envelope is still built and posted.
                e.printStackTrace();
            }

            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("Initiator", "Passenger");
                jsonObj.put("SenderId", Utils.getClientId());
                jsonObj.put("PayloadType", "GetBraintreeCustomer");
                jsonObj.put("Message", Constants.AppNameAndVersion);
                jsonObj.put("Version", Constants.AppNameAndVersion);
                jsonObj.put("Payload", payloadJsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String result = HttpRequests.HttpPostRequests(HttpRequests.payment_getbraintreecustomer,jsonObj);

            deliverResultToReceiver(result);

        }
    }

    /**
     * Sends the result to the receiver.
     */
    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // Result code is always 0; the receiver reads the outcome from the response string alone.
        mReceiver.send(0, bundle);
    }
}
