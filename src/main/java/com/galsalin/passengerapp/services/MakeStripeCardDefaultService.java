/*
 * Runs on IntentService's worker thread. It reads the receiver and the "token" extra, which holds
 * the card id, and sends it as CardToken with the client id inside a Passenger envelope. It posts
 * that to the Stripe endpoint and returns the raw response under "result". With no receiver it
 * only logs and posts nothing.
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
 * Makes a saved Stripe card, identified by its card id, the client's default through
 * /stripe/makeCardDefault and returns the raw response.
 */
public class MakeStripeCardDefaultService extends IntentService {
    private static final String TAG = "MakeStripeCardDefaultService";
    protected ResultReceiver mReceiver;

    public MakeStripeCardDefaultService(String name) {
        // The given name is ignored and the tag names the worker thread instead.
        super(TAG);
    }

    /**
     * The system creates the service through this no-argument constructor.
     */
    public MakeStripeCardDefaultService() {
        super("MakeStripeCardDefaultService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the receiver passed in via the intent
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        // No request is made in this case, so the caller hears nothing back.
        if (mReceiver == null) Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
        else {
            // A missing extra gives null, and the token is then left out of the payload.
            String token = intent.getStringExtra("token");
            JSONObject payloadJsonObj = new JSONObject();
            try {
                payloadJsonObj.put("OperatorUserId", "demo_operator");
                // The payload carries its own Message text, separate from the envelope's Message,
                // which holds the app name and version.
                payloadJsonObj.put("Message", "Make a card default");
                payloadJsonObj.put("ClientId", Utils.getClientId());
                payloadJsonObj.put("CardToken", token);
            } catch (JSONException e) {
                // A failed put is only printed, and the request is sent regardless.
                e.printStackTrace();
            }

            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("Initiator", "Passenger");
                jsonObj.put("SenderId", Utils.getClientId());
                jsonObj.put("PayloadType", "MakeStripeCardDefaultPayload");
                jsonObj.put("Message", Constants.AppNameAndVersion);
                jsonObj.put("Version", Constants.AppNameAndVersion);
                jsonObj.put("Payload", payloadJsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The blocking post is acceptable because onHandleIntent runs off the main thread.
            String result = HttpRequests.HttpPostRequests(HttpRequests.stripe_makeCardDefault, jsonObj);

            deliverResultToReceiver(result);

        }
    }

    /**
     * Sends the result to the receiver.
     */
    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // The code is always 0, so success or failure must be read from the response itself.
        mReceiver.send(0, bundle);
    }
}
