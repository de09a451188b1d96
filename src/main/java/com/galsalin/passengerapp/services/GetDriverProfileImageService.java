/*
 * Fetches a driver's profile picture. onHandleIntent places the driver id and image options in a
 * payload and wraps it in an envelope. It posts the envelope to the get-picture endpoint on the
 * worker thread and sends the response to the ResultReceiver from the intent. The response is
 * passed on as a string without any parsing here.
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

public class GetDriverProfileImageService extends IntentService {
    private static final String TAG = "GetDriverProfileImageIS";
    protected ResultReceiver mReceiver;

    public GetDriverProfileImageService() {
        super("GetDriverProfileImageService");
    }

    /**
     * Passes its argument through as the worker-thread name. Android itself uses the no-argument
     * constructor, which fixes the name.
     */
    public GetDriverProfileImageService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the receiver passed in via the intent
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        if (mReceiver == null)
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
        else {
            // Get the DriverId from the intent
            String driverId = intent.getStringExtra("driverId");

            JSONObject payloadJsonObj = new JSONObject();
            try {
                payloadJsonObj.put("Message", "Android Passenger App Requesting Profile Image");
                payloadJsonObj.put("OperatorUserId", "demo_operator");
                payloadJsonObj.put("DriverId", driverId);
                payloadJsonObj.put("ImageType", "DriverPic");
                // Sent as a JSON boolean, not as a string.
                payloadJsonObj.put("returnThumb", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject jsonObj = new JSONObject();
            try {
                // No fallback for a null client id: SenderId is then omitted from the envelope.
                jsonObj.put("SenderId", Utils.getClientId());
                jsonObj.put("PayloadType", "UploadPicture");
                jsonObj.put("Initiator", "Passenger");
                jsonObj.put("Message", Constants.AppNameAndVersion);
                jsonObj.put("Version", Constants.AppNameAndVersion);
                jsonObj.put("Payload", payloadJsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String result = HttpRequests.HttpPostRequests(HttpRequests.driverprofile_getpicture,jsonObj);

            deliverResultToReceiver(result);

        }
    }

    /**
     * Sends the result to the receiver.
     */
    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // Result code is always 0; the receiver judges the outcome from the response string.
        mReceiver.send(0, bundle);
    }

}
