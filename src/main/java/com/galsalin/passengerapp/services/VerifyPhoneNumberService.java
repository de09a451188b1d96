/*
 * Checks a phone verification code for a client. The "clientId" and "verificationCode" extras go
 * into a VerifyClientPhoneNumber envelope, which is posted to the verify-phone endpoint. The
 * response string is returned through the ResultReceiver from the intent. The receiver must be
 * present, because the method returns before any work without it.
 */
package com.galsalin.passengerapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.HttpRequests;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyPhoneNumberService extends IntentService {

    protected ResultReceiver mReceiver;

    private static final String TAG = "VerifyPhoneNumberIS";

    public VerifyPhoneNumberService(String name) {
        super(name);
    }

    public VerifyPhoneNumberService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        // Without a receiver the code is never submitted, because nothing after this return runs.
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        String clientId = intent.getStringExtra("clientId");
        String verificationCode = intent.getStringExtra("verificationCode");

        JSONObject payloadJsonObject = new JSONObject();
        // A missing "verificationCode" extra makes put remove that key, so the request is sent
        // without a code rather than being stopped here.
        try {
            payloadJsonObject.put("OperatorUserId", "demooperator1");
            payloadJsonObject.put("ClientId", clientId);
            payloadJsonObject.put("VerificationCode", verificationCode);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Initiator", "Passenger");
            // SenderId is the literal text "null", not the client id, which travels inside the
            // payload instead.
            jsonObject.put("SenderId", "null");
            jsonObject.put("PayloadType", "VerifyClientPhoneNumber");
            jsonObject.put("Message", Constants.AppNameAndVersion);
            jsonObject.put("Version", Constants.AppNameAndVersion);
            jsonObject.put("Payload", payloadJsonObject);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        String response = HttpRequests.HttpPostRequests(HttpRequests.passenger_verifyPhoneNumber, jsonObject);
        // Unlike the service that sends the code, this one returns only the response and does not
        // echo the client id.
        deliverResultToReceiver(response);
    }
    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // The result code is always 0, so success or failure can be read only from the "result"
        // string.
        mReceiver.send(0, bundle);
    }
}
