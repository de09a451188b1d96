/*
 * Registers the device's push token with the backend. onHandleIntent needs a ResultReceiver in the
 * intent. It builds a device record from the token and username extras and posts it to the
 * register endpoint, with the registration id in the query string. The raw response goes back
 * through the receiver, which is kept in mMReceiver so deliverResultToReceiver can reach it after
 * the post returns.
 */
package com.galsalin.passengerapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.HttpRequests;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPushNotificationClient extends IntentService {

    protected ResultReceiver mReceiver;

    private static final String TAG = "RegisterPushNotificationClientIS";

    public RegisterPushNotificationClient()
    {
        super(TAG);
    }

    public RegisterPushNotificationClient(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);
        // Without a receiver there is nowhere to report the outcome, so the method returns before
        // anything is built or posted.
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        String FCM_token = intent.getStringExtra("token");
        String registrationId = intent.getStringExtra("registrationId");
        String username = intent.getStringExtra("username");
        String operator = "demooperator1";
        String platform = "gcm";
        // Nothing is ever added to this set, so Tags is always sent as an empty JSON array.
        Set<String> tags = new HashSet<String>();

        JSONObject deviceUpdate = new JSONObject();
        try {
            deviceUpdate.put("Operator", operator);
            deviceUpdate.put("Platform", platform);
            deviceUpdate.put("Handle", FCM_token);
            deviceUpdate.put("Username", username);
            deviceUpdate.put("Tags", new JSONArray(tags));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // String concatenation turns a missing registrationId into the text "null" in the query,
        // for example "?id=null".
        String response = HttpRequests.HttpPostRequests(HttpRequests.registerController_register + "?id=" + registrationId, deviceUpdate);

        deliverResultToReceiver(response);
    }
    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // The result code is always 0, so the receiver can tell success from failure only by
        // reading the "result" string.
        mReceiver.send(0, bundle);
    }

}
