/*
 * Requests a payment client token. onHandleIntent builds one flat object holding the operator,
 * client id, message and version. It posts that object on the worker thread to the client-token
 * endpoint and passes the response string to the ResultReceiver from the intent.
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

public class GetBraintreeTokenService extends IntentService {
    private static final String TAG = "GetBraintreeTokenIS";
    protected ResultReceiver mReceiver;

    public GetBraintreeTokenService(String name) {
        super(TAG);
    }

    public GetBraintreeTokenService() {
        super("GetBraintreeTokenService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the receiver passed in via the intent
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        if (mReceiver == null) Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
        else {

            // Unlike the other requests, this object is posted as is, without an envelope holding
            // Initiator, SenderId or PayloadType.
            JSONObject policyJsonObj = new JSONObject();
            try {
                policyJsonObj.put("OperatorUserId", "demo_operator");
                // A null client id drops the ClientId key, since JSONObject.put removes keys given
                // null.
                policyJsonObj.put("ClientId", Utils.getClientId());
                policyJsonObj.put("Message", Constants.AppNameAndVersion);
                policyJsonObj.put("Version", Constants.AppNameAndVersion);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String result = HttpRequests.HttpPostRequests(HttpRequests.payment_requestclienttoken,policyJsonObj);

            deliverResultToReceiver(result);

        }
    }

    /**
     * Sends the result to the receiver.
     */
    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // Result code is always 0; only the response string tells the receiver how the request
        // went.
        mReceiver.send(0, bundle);
    }
}
