/*
 * Removes a stored payment method. The token from the intent goes into a payload with the client
 * id, and the payload is wrapped in an envelope. The envelope is posted to the payment-method
 * delete endpoint on the worker thread, and the response string is handed to the ResultReceiver
 * from the intent.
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

public class DeleteBraintreePaymentMethodService extends IntentService {
    private static final String TAG = "DeleteBraintreePaymentMethodIS";
    protected ResultReceiver mReceiver;

    /**
     * Ignores its argument and passes TAG. Android instantiates the service through the
     * no-argument constructor.
     */
    public DeleteBraintreePaymentMethodService(String name) {
        super(TAG);
    }

    public DeleteBraintreePaymentMethodService() {
        super("DeleteBraintreePaymentMethodService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the receiver passed in via the intent
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        if (mReceiver == null) Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
        else {
            // getExtras() cannot be null here, because the receiver was just read from the same
            // extras and is non-null. A missing token gives null, and JSONObject.put then leaves
            // out PaymentMethodToken.
            String token = intent.getExtras().getString("token");
            JSONObject payloadJsonObj = new JSONObject();
            try {
                payloadJsonObj.put("OperatorUserId", "demo_operator");
                // A null client id removes ClientId here and SenderId below, since no fallback is
                // applied.
                payloadJsonObj.put("ClientId", Utils.getClientId());
                payloadJsonObj.put("PaymentMethodToken", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("Initiator", "Passenger");
                jsonObj.put("SenderId", Utils.getClientId());
                jsonObj.put("PayloadType", "DeleteBraintreePaymentMethod");
                jsonObj.put("Message", Constants.AppNameAndVersion);
                jsonObj.put("Version", Constants.AppNameAndVersion);
                jsonObj.put("Payload", payloadJsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String result = HttpRequests.HttpPostRequests(HttpRequests.payment_deletebraintreepaymentmethod,jsonObj);

            deliverResultToReceiver(result);

        }
    }

    /**
     * Sends the result to the receiver.
     */
    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // Result code is always 0; only the response string is returned.
        mReceiver.send(0, bundle);
    }
}
