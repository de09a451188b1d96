/*
 * Asks the backend to send a phone verification code for a client. The "clientId" extra is wrapped
 * in a SendPhoneVerificationCode envelope and posted. The response and that same client id are
 * then handed to the ResultReceiver taken from the intent. The receiver must be in the intent,
 * because the request is skipped without it.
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

public class SendPhoneVerificationCodeService extends IntentService {


    protected ResultReceiver mReceiver;

    private static final String TAG = "SendPhoneVerificationCodeIS";

    public SendPhoneVerificationCodeService(String name) {
        super(name);
    }

    public SendPhoneVerificationCodeService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        // Returning here means no post is made and no result is delivered. The caller gets no
        // signal at all.
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        String clientId = intent.getStringExtra("clientId");

        JSONObject payloadJsonObject = new JSONObject();
        try {
            // A null clientId removes the ClientId key instead of storing JSON null, so the
            // backend would receive only OperatorUserId.
            payloadJsonObject.put("OperatorUserId", "demooperator1");
            payloadJsonObject.put("ClientId", clientId);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Initiator", "Passenger");
            // Here SenderId is the literal text "null" rather than the client id, which is carried
            // inside the payload instead.
            jsonObject.put("SenderId", "null");
            jsonObject.put("PayloadType", "SendPhoneVerificationCode");
            jsonObject.put("Message", Constants.AppNameAndVersion);
            jsonObject.put("Version", Constants.AppNameAndVersion);
            jsonObject.put("Payload", payloadJsonObject);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        String response = HttpRequests.HttpPostRequests(HttpRequests.passenger_sendPhoneNumberVerificationCode, jsonObject);
        // The client id is echoed back so the receiver can carry on, for example to the code-entry
        // step, without having stored it.
        deliverResultToReceiver(response, clientId);
    }
    private void deliverResultToReceiver(String result, String clientId) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        bundle.putString("clientId", clientId);
        // The result code is always 0, so the outcome must be read from the "result" string.
        mReceiver.send(0, bundle);
    }
}
