/*
 * Retrieves the cards the current client has saved with Stripe and reports the server's raw
 * answer. The ResultReceiver comes from the intent; without it nothing is sent. Otherwise a
 * ListStripeCardsPayload envelope wraps a payload with operator id, a fixed message and the client
 * id. It is posted synchronously on the worker thread, and deliverResultToReceiver passes the
 * response to the receiver kept in mReceiver.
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

/**
 * Lists the current client's saved Stripe cards through /stripe/listCards and returns the raw
 * response.
 */
public class GetStripeCardsService extends IntentService {
    private static final String TAG = "GetStripeCardsService";
    /**
     * Set from each intent before the request is built; deliverResultToReceiver depends on it
     * being non-null, which the branch below guarantees.
     */
    protected ResultReceiver mReceiver;

    public GetStripeCardsService(String name) {
        super(TAG);
    }

    public GetStripeCardsService() {
        // Used by Android to create the service; the string becomes the worker thread's name.
        super("GetStripeCardsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the receiver passed in via the intent
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        // Without a receiver the result would have nowhere to go, so the service skips the request
        // entirely.
        if (mReceiver == null) Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
        else {
            JSONObject payloadJsonObj = new JSONObject();
            // A failed put prints its stack trace and the post proceeds with the fields already
            // added.
            try {
                payloadJsonObj.put("OperatorUserId", "demo_operator");
                payloadJsonObj.put("Message", "List cards");
                payloadJsonObj.put("ClientId", Utils.getClientId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("Initiator", "Passenger");
                jsonObj.put("SenderId", Utils.getClientId());
                jsonObj.put("PayloadType", "ListStripeCardsPayload");
                jsonObj.put("Message", Constants.AppNameAndVersion);
                jsonObj.put("Version", Constants.AppNameAndVersion);
                jsonObj.put("Payload", payloadJsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A blocking call; the IntentService worker thread keeps it off the main thread.
            String result = HttpRequests.HttpPostRequests(HttpRequests.stripe_listCards, jsonObj);

            deliverResultToReceiver(result);

        }
    }

    /**
     * Sends the result to the receiver.
     */
    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // The result code is always 0, so success must be read from result.
        mReceiver.send(0, bundle);
    }
}
