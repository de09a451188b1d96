/*
 * Runs on the IntentService worker thread. It takes a payment method nonce from the Intent and
 * nests it with the client id as the Payload of a message envelope. It then posts the envelope to
 * the add-payment-method endpoint and returns the raw response string through the ResultReceiver
 * carried in the Intent. With no receiver, nothing is posted.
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

public class AddBraintreePaymentMethodService extends IntentService {
    private static final String TAG = "AddBraintreePaymentMethodIS";
    protected ResultReceiver mReceiver;

    public AddBraintreePaymentMethodService(String name) {
        super(TAG);
    }

    /**
     * The system creates the service through this public no-argument constructor.
     */
    public AddBraintreePaymentMethodService() {
        super("AddBraintreePaymentMethodService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Kept in a field so deliverResultToReceiver can reach it. Intents are handled one at a
        // time on one worker thread, so each request replaces it.
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
        } else {
            Bundle extras = intent.getExtras();
            // If the nonce extra is absent, it is null, and org.json's put with a null value
            // leaves PaymentMethodNonce out of the payload.
            String nonce = extras.getString("nonce");
            JSONObject jsonObject;

            JSONObject payloadJsonObject = new JSONObject();
            try {
                payloadJsonObject.put("OperatorUserId", "sample_operator");
                payloadJsonObject.put("ClientId", Utils.getClientId());
                payloadJsonObject.put("PaymentMethodNonce", nonce);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            jsonObject = new JSONObject();
            try {
                jsonObject.put("Initiator", "Passenger");
                jsonObject.put("SenderId", Utils.getClientId());
                jsonObject.put("PayloadType", "AddBraintreePaymentMethod");
                jsonObject.put("Message", Constants.AppNameAndVersion);
                jsonObject.put("Version", Constants.AppNameAndVersion);
                jsonObject.put("Payload", payloadJsonObject);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            // A blocking network call is acceptable here because onHandleIntent runs off the main
            // thread.
            String result = HttpRequests.HttpPostRequests(HttpRequests.payment_addbraintreepaymentmethod, jsonObject);
            deliverResultToReceiver(result);
        }
    }

    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // The result code is always 0, so callers learn the outcome only by parsing the "result"
        // string.
        mReceiver.send(0, bundle);
    }
}
