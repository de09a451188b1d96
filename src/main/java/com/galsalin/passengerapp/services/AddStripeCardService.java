/*
 * Runs on the IntentService worker thread. It takes a card token from the Intent and nests it with
 * the client id as the Payload of a message envelope. It then posts the envelope to the add-card
 * endpoint and returns the raw response string through the ResultReceiver carried in the Intent.
 * With no receiver, nothing is posted.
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

public class AddStripeCardService extends IntentService {
    private static final String TAG = "AddStripeCardService";
    protected ResultReceiver mReceiver;

    public AddStripeCardService(String name) {
        super(TAG);
    }

    /**
     * The system creates the service through this public no-argument constructor.
     */
    public AddStripeCardService() {
        super("AddStripeCardService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored in a field for deliverResultToReceiver; each Intent handled on the single worker
        // thread replaces it.
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
        } else {
            // If the token extra is missing, it is null, and put then leaves CardToken out of the
            // payload.
            String token = intent.getStringExtra("token");
            JSONObject jsonObject;

            JSONObject payloadJsonObject = new JSONObject();
            try {
                payloadJsonObject.put("OperatorUserId", "sample_operator");
                payloadJsonObject.put("Message", "Add a card");
                payloadJsonObject.put("ClientId", Utils.getClientId());
                payloadJsonObject.put("CardToken", token);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            jsonObject = new JSONObject();
            try {
                jsonObject.put("Initiator", "Passenger");
                jsonObject.put("SenderId", Utils.getClientId());
                jsonObject.put("PayloadType", "AddStripeCardPayload");
                jsonObject.put("Message", Constants.AppNameAndVersion);
                jsonObject.put("Version", Constants.AppNameAndVersion);
                // The card details sit in the nested Payload object, while the envelope carries
                // sender, type and version.
                jsonObject.put("Payload", payloadJsonObject);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            // This blocks until the HTTP response arrives, which is allowed on the worker thread.
            String result = HttpRequests.HttpPostRequests(HttpRequests.stripe_addCard, jsonObject);
            deliverResultToReceiver(result);
        }
    }

    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // The result code is always 0, so the caller must inspect the returned string to tell
        // success from failure.
        mReceiver.send(0, bundle);
    }
}
