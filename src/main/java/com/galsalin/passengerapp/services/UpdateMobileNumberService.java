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

/**
 * Changes the mobile number on a client account. The "clientId" and "mobile" extras are placed in
 * an UpdateClientMobile envelope and posted to the update-mobile endpoint. The response string is
 * returned through the ResultReceiver found in the intent. The receiver is stored in mReceiver for
 * deliverResultToReceiver, and each queued request replaces it before use.
 */
public class UpdateMobileNumberService extends IntentService {

    protected ResultReceiver mReceiver;

    private static final String TAG = "UpdateMobileNumberIS";

    public UpdateMobileNumberService(String name) {
        super(name);
    }

    public UpdateMobileNumberService() {
        super(TAG);
    }
    @Override
    protected void onHandleIntent(Intent intent) {

        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        // The receiver check guards the post, so a missing receiver means the number is not
        // changed.
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        String clientId = intent.getStringExtra("clientId");
        String mobile = intent.getStringExtra("mobile");

        // An absent extra becomes null and put drops the key. A request with no "mobile" extra is
        // therefore still posted, just without Mobile.
        JSONObject payloadJsonObject = new JSONObject();
        try {
            payloadJsonObject.put("OperatorUserId", "demooperator1");
            payloadJsonObject.put("ClientId", clientId);
            payloadJsonObject.put("Mobile", mobile);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Initiator", "Passenger");
            // SenderId is the literal text "null", and the client is identified only by ClientId
            // inside the payload.
            jsonObject.put("SenderId", "null");
            jsonObject.put("PayloadType", "UpdateClientMobile");
            jsonObject.put("Message", Constants.AppNameAndVersion);
            jsonObject.put("Version", Constants.AppNameAndVersion);
            jsonObject.put("Payload", payloadJsonObject);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        String response = HttpRequests.HttpPostRequests(HttpRequests.passenger_updateMobile, jsonObject);
        // Only the response is returned, not the new number, so the caller must keep the number it
        // submitted if it needs it.
        deliverResultToReceiver(response);
    }
    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // The result code is always 0, and the outcome is carried only in the "result" string.
        mReceiver.send(0, bundle);
    }
}
