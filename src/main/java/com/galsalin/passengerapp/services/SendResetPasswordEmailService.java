/*
 * Requests a password-reset email for an address. The "email" extra goes into a
 * SendResetPasswordEmail envelope, which is posted to the matching endpoint. The response and the
 * email are returned through the ResultReceiver passed in the intent. IntentService runs each
 * request on its worker thread and stops itself once the queue is empty.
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

public class SendResetPasswordEmailService extends IntentService {


    protected ResultReceiver mReceiver;

    private static final String TAG = "SendResetPasswordEmailIS";


    public SendResetPasswordEmailService(String name) {
        super(name);
    }

    public SendResetPasswordEmailService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);
        // Without a receiver the email is never requested, because the early return comes before
        // the post.
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        String email = intent.getStringExtra("email");

        JSONObject payloadJsonObject = new JSONObject();
        try {
            payloadJsonObject.put("OperatorUserId", "demooperator1");
            // If the "email" extra is absent, put with null leaves the Email key out, but the
            // envelope is still posted.
            payloadJsonObject.put("Email", email);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Initiator", "Passenger");
            // SenderId is the text "null", since this envelope carries no client id.
            jsonObject.put("SenderId", "null");
            jsonObject.put("PayloadType", "SendResetPasswordEmail");
            jsonObject.put("Message", Constants.AppNameAndVersion);
            jsonObject.put("Version", Constants.AppNameAndVersion);
            jsonObject.put("Payload", payloadJsonObject);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        String response = HttpRequests.HttpPostRequests(HttpRequests.passenger_sendResetPasswordEmail, jsonObject);
        // The email is returned alongside the response, so the receiver can reuse the same address
        // in the next step.
        deliverResultToReceiver(response, email);
    }
    private void deliverResultToReceiver(String result, String email) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        bundle.putString("email", email);
        // Result code 0 is sent every time, whatever the response was.
        mReceiver.send(0, bundle);
    }

}
