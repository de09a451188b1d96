/*
 * Removes a saved card. The card token from the intent is placed in a payload with the client id,
 * and the payload is wrapped in an envelope. The envelope is posted to the card-delete endpoint on
 * the worker thread, and the response string is sent to the ResultReceiver from the intent. The
 * receiver field is assigned per intent and used by deliverResultToReceiver only after the null
 * check.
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

public class DeleteStripeCardService extends IntentService {
    private static final String TAG = "DeleteStripeCardService";
    protected ResultReceiver mReceiver;

    /**
     * Ignores its argument and passes TAG. Android instantiates the service through the
     * no-argument constructor.
     */
    public DeleteStripeCardService(String name) {
        super(TAG);
    }

    public DeleteStripeCardService() {
        super("DeleteStripeCardService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the receiver passed in via the intent
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        if (mReceiver == null) Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
        else {
            // Null when absent; JSONObject.put then drops CardToken instead of sending a null
            // value.
            String token = intent.getStringExtra("token");
            JSONObject payloadJsonObj = new JSONObject();
            try {
                payloadJsonObj.put("OperatorUserId", "demo_operator");
                payloadJsonObj.put("Message", "Add a card");
                payloadJsonObj.put("ClientId", Utils.getClientId());
                payloadJsonObj.put("CardToken", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("Initiator", "Passenger");
                // A null client id leaves out SenderId here and ClientId above, since no fallback
                // is applied.
                jsonObj.put("SenderId", Utils.getClientId());
                jsonObj.put("PayloadType", "MakeStripeCardDefaultPayload");
                jsonObj.put("Message", Constants.AppNameAndVersion);
                jsonObj.put("Version", Constants.AppNameAndVersion);
                jsonObj.put("Payload", payloadJsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String result = HttpRequests.HttpPostRequests(HttpRequests.stripe_deleteCard,jsonObj);

            deliverResultToReceiver(result);

        }
    }

    /**
     * Sends the result to the receiver.
     */
    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // Result code is always 0, so success and failure are told apart only by the response
        // string.
        mReceiver.send(0, bundle);
    }
}
