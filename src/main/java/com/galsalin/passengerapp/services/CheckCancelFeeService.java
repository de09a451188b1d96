/*
 * Runs on the IntentService worker thread to query the cancellation fee for an order. It posts a
 * CancelFee envelope that holds the order id and client id to the cancel-fee endpoint. The raw
 * response string goes back through the ResultReceiver from the Intent. Without a receiver,
 * nothing is sent.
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

public class CheckCancelFeeService extends IntentService {
    private static final String TAG = "CancelOrderIS";
    protected ResultReceiver mReceiver;

    public CheckCancelFeeService(String name) {
        super(TAG);
    }

    /**
     * The system creates the service through this public no-argument constructor.
     */
    public CheckCancelFeeService() {
        super("CancelOrderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored in a field for deliverResultToReceiver; each Intent handled replaces it.
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
        } else {
            String orderId = intent.getStringExtra("orderId");
            JSONObject jsonObject;

            jsonObject = new JSONObject();
            try {
                jsonObject.put("OrderId", orderId);
                jsonObject.put("SenderId", Utils.getClientId());
                jsonObject.put("PayloadType", "CancelFee");
                jsonObject.put("Initiator", "Passenger");
                jsonObject.put("Message", Constants.AppNameAndVersion);
                jsonObject.put("Version", Constants.AppNameAndVersion);
                // Passing null to org.json's put removes the key, so the request carries no
                // Payload field at all.
                jsonObject.put("Payload", null);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            // A blocking HTTP post, which is allowed here because the handler runs off the main
            // thread.
            String result = HttpRequests.HttpPostRequests(HttpRequests.order_checkCancelFee, jsonObject);
            deliverResultToReceiver(result);
        }
    }

    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // The result code is always 0, so the caller learns the fee or any error only by parsing
        // "result".
        mReceiver.send(0, bundle);
    }
}
