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
 * Logs a passenger in with the intent's email and password. The server's raw response is
 * reported to the supplied receiver.
 */
public class LoginService extends IntentService {

    protected ResultReceiver mReceiver;

    private static final String TAG = "LoginIS";

    public LoginService(String name) {
        super(name);
    }

    public LoginService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Nothing is posted unless a receiver was supplied.
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        String email = intent.getStringExtra("email");
        String password = intent.getStringExtra("password");

        JSONObject payloadJsonObject = new JSONObject();
        try {
            payloadJsonObject.put("OperatorUserId", "demooperator1");
            payloadJsonObject.put("Email", email);
            payloadJsonObject.put("Password", password);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Initiator", "Passenger");
            // Nobody is logged in yet, so the sender is the literal string "null".
            jsonObject.put("SenderId", "null");
            jsonObject.put("PayloadType", "Login");
            jsonObject.put("Message", Constants.AppNameAndVersion);
            jsonObject.put("Version", Constants.AppNameAndVersion);
            jsonObject.put("Payload", payloadJsonObject);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        String response = HttpRequests.HttpPostRequests(HttpRequests.passenger_login, jsonObject);
        deliverResultToReceiver(response);
    }

    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // The result code is always 0. A Payload in "result" means success, a lone Message why
        // not.
        mReceiver.send(0, bundle);
    }
}
