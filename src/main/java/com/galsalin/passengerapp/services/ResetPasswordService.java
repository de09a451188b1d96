/*
 * Completes a password reset. The email, reset code and new password from the intent are wrapped
 * in a ResetPassword envelope and posted to the reset endpoint. The response comes back through
 * the intent's ResultReceiver together with the email that was submitted. Requests are queued by
 * IntentService and processed one at a time.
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

public class ResetPasswordService extends IntentService {

    protected ResultReceiver mReceiver;

    private static final String TAG = "ResetPasswordIS";

    public ResetPasswordService(String name) {
        super(name);
    }

    public ResetPasswordService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        // A missing receiver ends the request before any extras are read or anything is posted.
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        String email = intent.getStringExtra("email");
        String resetCode = intent.getStringExtra("resetCode");
        String newPassword = intent.getStringExtra("newPassword");

        // Extras that are absent become null and are dropped by put, so a request without
        // "resetCode" is still sent, just without that key.
        JSONObject payloadJsonObject = new JSONObject();
        try {
            payloadJsonObject.put("OperatorUserId", "demooperator1");
            payloadJsonObject.put("Email", email);
            payloadJsonObject.put("ResetCode", resetCode);
            payloadJsonObject.put("NewPassword", newPassword);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Initiator", "Passenger");
            jsonObject.put("SenderId", "null");
            jsonObject.put("PayloadType", "ResetPassword");
            jsonObject.put("Message", Constants.AppNameAndVersion);
            jsonObject.put("Version", Constants.AppNameAndVersion);
            jsonObject.put("Payload", payloadJsonObject);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        String response = HttpRequests.HttpPostRequests(HttpRequests.passenger_resetPassword, jsonObject);
        // The submitted email is passed along with the response, so the receiver knows which
        // address the reply belongs to without keeping its own copy.
        deliverResultToReceiver(response, email);
    }
    private void deliverResultToReceiver(String result, String email) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        bundle.putString("email", email);
        // The result code is fixed at 0. The bundle carries "result" and "email", and "email" is
        // null if the extra was missing.
        mReceiver.send(0, bundle);
    }
}
