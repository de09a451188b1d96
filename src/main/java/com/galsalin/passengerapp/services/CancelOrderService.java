/*
 * Runs on the IntentService worker thread to cancel an order. It reads the order id, a missed-job
 * flag and a cancel fee from the Intent. Those values go into an UpdateOrder envelope whose
 * Payload sets CancelJob to true, and the envelope is posted to the order-update endpoint. The raw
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

public class CancelOrderService extends IntentService {
    private static final String TAG = "CancelOrderIS";
    protected ResultReceiver mReceiver;

    public CancelOrderService(String name) {
        super(TAG);
    }

    /**
     * The system creates the service through this public no-argument constructor.
     */
    public CancelOrderService() {
        super("CancelOrderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored in a field for deliverResultToReceiver; each queued Intent replaces it in turn.
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
        } else {
            String orderId = intent.getStringExtra("orderId");
            // Missing extras fall back to defaults: missedJob becomes false and cancelFee becomes
            // 0.0, so a caller that omits them sends a zero fee.
            boolean missedJob = intent.getBooleanExtra("missedJob", false);
            double cancelFee = intent.getDoubleExtra("cancelFee", 0.0);
            JSONObject jsonObject;

            JSONObject payloadJsonObject = new JSONObject();
            try {
                payloadJsonObject.put("OperatorUserId", "sample_operator");
                payloadJsonObject.put("Message", "Sent from Android Passenger App");
                payloadJsonObject.put("CancelJob", true);
                // The fee is sent as the string produced by getFormattedValue, not as a JSON
                // number.
                payloadJsonObject.put("Price", Utils.getFormattedValue(cancelFee));
                payloadJsonObject.put("MissedJob", missedJob);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            jsonObject = new JSONObject();
            try {
                // OrderId sits on the envelope, not in the payload, so the server can tell which
                // order the UpdateOrder applies to.
                jsonObject.put("OrderId", orderId);
                jsonObject.put("SenderId", Utils.getClientId());
                jsonObject.put("PayloadType", "UpdateOrder");
                jsonObject.put("Initiator", "Passenger");
                jsonObject.put("Message", Constants.AppNameAndVersion);
                jsonObject.put("Version", Constants.AppNameAndVersion);
                jsonObject.put("Payload", payloadJsonObject);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            // The request is blocking, which is allowed because onHandleIntent runs off the main
            // thread.
            String result = HttpRequests.HttpPostRequests(HttpRequests.order_update, jsonObject);
            deliverResultToReceiver(result);
        }
    }

    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // The result code is always 0, so the caller learns the outcome only from the "result"
        // string.
        mReceiver.send(0, bundle);
    }
}
