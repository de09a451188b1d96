/*
 * Registers a push token with the server on the IntentService worker thread. onHandleIntent takes
 * the receiver from the intent and wraps the token in a NewRegistrationId payload inside the
 * common request envelope. It posts the request through HttpRequests and sends the response back
 * with code 0. Without a receiver nothing is posted.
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
 * Asks the server for a new push registration id for the intent's push token. The raw answer, a
 * quoted id, goes back under "result".
 */
public class GetNewRegistrationIDService extends IntentService {

    protected ResultReceiver mReceiver;

    private static final String TAG = "GetNewRegistrationIDIS";

    public GetNewRegistrationIDService(String name) {
        super(name);
    }

    /**
     * The system starts the service through this no-argument constructor, and TAG names its worker
     * thread.
     */
    public GetNewRegistrationIDService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        // A null token leaves Handle out of the payload.
        String FCM_token = intent.getStringExtra("token");

        JSONObject payloadJsonObject = new JSONObject();
        try {
            payloadJsonObject.put("OperatorUserId", "demooperator1");
            payloadJsonObject.put("Handle", FCM_token);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject();
        // The envelope carries Initiator, SenderId (the client id from Utils), PayloadType and the
        // payload; Message and Version both carry Constants.AppNameAndVersion.
        try {
            jsonObject.put("Initiator", "Passenger");
            jsonObject.put("SenderId", Utils.getClientId());
            jsonObject.put("PayloadType", "NewRegistrationId");
            jsonObject.put("Message", Constants.AppNameAndVersion);
            jsonObject.put("Version", Constants.AppNameAndVersion);
            jsonObject.put("Payload", payloadJsonObject);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // The response goes to the receiver unparsed, as HttpRequests returns it.
        String response = HttpRequests.HttpPostRequests(HttpRequests.registerController_newRegistrationId, jsonObject);
        deliverResultToReceiver(response);
    }

    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        mReceiver.send(0, bundle);
    }
}
