/*
 * Fetches the current client's profile picture on the IntentService worker thread and passes the
 * server's raw answer to the caller. onHandleIntent takes the ResultReceiver from the intent. It
 * builds a GetPicture payload inside the common passenger envelope, posts it synchronously through
 * HttpRequests and hands the response to deliverResultToReceiver, which sends to the receiver
 * stored in mReceiver.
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

/**
 * Requests the current client's picture from /passenger/getpicture and returns the raw response,
 * which is empty when no picture was uploaded.
 */
public class GetProfileImageService extends IntentService {
    private static final String TAG = "GetProfileImageIS";
    /**
     * Assigned at the start of each onHandleIntent and read by deliverResultToReceiver, so it must
     * be set before that call. IntentService handles queued intents one at a time on one worker
     * thread, so each result reaches that request's own receiver.
     */
    protected ResultReceiver mReceiver;

    public GetProfileImageService(String name) {
        super(TAG);
    }

    /**
     * Android creates the service through this no-argument constructor; the string only names the
     * worker thread.
     */
    public GetProfileImageService() {
        super("GetProfileImageService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the receiver passed in via the intent
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        // Without a receiver nothing is built or posted, so an intent lacking the
        // Constants.RECEIVER extra only logs.
        if (mReceiver == null) Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
        else {
            JSONObject payloadJsonObj = new JSONObject();
            // If a put throws, the stack trace is printed and the request still goes out with the
            // fields set before it.
            try {
                payloadJsonObj.put("Message", "Android Passenger App Requesting Profile Image");
                payloadJsonObj.put("OperatorUserId", "demooperator1");
                payloadJsonObj.put("ClientId", Utils.getClientId());
                payloadJsonObj.put("ImageType", "PassengerPic");
                payloadJsonObj.put("returnThumb", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // PayloadType tells the server how to read the nested Payload; SenderId and ClientId
            // both come from Utils.getClientId().
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("Initiator", "Passenger");
                jsonObj.put("SenderId", Utils.getClientId());
                jsonObj.put("PayloadType", "GetPicture");
                jsonObj.put("Message", Constants.AppNameAndVersion);
                jsonObj.put("Version", Constants.AppNameAndVersion);
                jsonObj.put("Payload", payloadJsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This call waits for the server, which is allowed here because onHandleIntent never
            // runs on the main thread.
            String result = HttpRequests.HttpPostRequests(HttpRequests.passenger_getpicture, jsonObj);

            deliverResultToReceiver(result);

        }
    }

    /**
     * Sends the result to the receiver.
     */
    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // The result code is always 0, so success must be read from result.
        mReceiver.send(0, bundle);
    }
}
