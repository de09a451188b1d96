/*
 * Creates a new passenger account. onHandleIntent takes the sign-up fields from the intent extras,
 * wraps them in a Register envelope and posts it to the add-passenger endpoint. The response
 * string goes back through the ResultReceiver supplied in the same intent. IntentService queues
 * start requests and handles them one at a time on a worker thread, so two sign-ups started
 * together are posted one after the other.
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

public class RegisterService extends IntentService {

    /**
     * Overwritten at the start of every onHandleIntent call and read by deliverResultToReceiver,
     * so it always refers to the receiver of the request being processed.
     */
    protected ResultReceiver mReceiver;

    private static final String TAG = "PassengerRegisterIS";


    public RegisterService(String name) {
        super(name);
    }

    public RegisterService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);
        // The receiver is checked first, so no network call is made when the result would have
        // nowhere to go.
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        String firstName = intent.getStringExtra("firstName");
        String lastName = intent.getStringExtra("lastName");
        String email = intent.getStringExtra("email");
        String password = intent.getStringExtra("password");
        String mobile = intent.getStringExtra("mobile");

        JSONObject payloadJsonObject = new JSONObject();
        // An absent extra arrives as null, and put with null drops that key, so the payload can
        // lack fields. A JSONException skips the remaining puts in this block, but the request is
        // still sent with whatever was added.
        try {
        payloadJsonObject.put("OperatorUserId", "demooperator1");
        payloadJsonObject.put("FirstName", firstName);
        payloadJsonObject.put("LastName", lastName);
        payloadJsonObject.put("Email", email);
        payloadJsonObject.put("Password", password);
        payloadJsonObject.put("Mobile", mobile);
        } catch (
        JSONException ex)

        {
            ex.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Initiator", "Passenger");
            // SenderId is the four-letter text "null", not a JSON null value.
            jsonObject.put("SenderId", "null");
            jsonObject.put("PayloadType", "Register");
            jsonObject.put("Message", Constants.AppNameAndVersion);
            jsonObject.put("Version", Constants.AppNameAndVersion);
            jsonObject.put("Payload", payloadJsonObject);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
         String response = HttpRequests.HttpPostRequests(HttpRequests.passenger_addPassenger, jsonObject);

        deliverResultToReceiver(response);
    }
    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // Result code 0 is sent for every outcome, and the bundle holds only the "result" string.
        mReceiver.send(0, bundle);
    }
}
