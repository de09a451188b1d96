/*
 * Uploads the passenger's profile picture. Instead of taking the image from the intent,
 * onHandleIntent reads the shared static Utils.profileImage, so that field must be filled before
 * the service is started. The image and client id go into an upload payload, which is posted to
 * passenger_uploadpicture. The response is returned through the ResultReceiver in the intent.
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

public class UploadProfileImageService extends IntentService {

    protected ResultReceiver mReceiver;

    private static final String TAG = "UploadProfileImageIntentService";

    public UploadProfileImageService(String name) {
        super(name);
    }

    public UploadProfileImageService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);
        // Without a receiver the upload is skipped entirely.
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        // The image is read when the run begins, not when the service was started. If the static
        // field changes in between, the newer value is sent, and a null value leaves TheImage out
        // of the payload.
        String theImage = Utils.profileImage;

        JSONObject payloadJsonObject = new JSONObject();
        try {
            payloadJsonObject.put("OperatorUserId", "demooperator1");
            payloadJsonObject.put("Message", "Sent from Android Passenger App");
            // Utils.getClientId() is called separately here and for SenderId below, so both keys
            // come from two separate calls.
            payloadJsonObject.put("ClientId", Utils.getClientId());
            payloadJsonObject.put("ImageType", "PassengerPic");
            payloadJsonObject.put("TheImage", theImage);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Initiator", "Passenger");
            jsonObject.put("SenderId", Utils.getClientId());
            // The PayloadType text must be kept exactly as written, because it is the value the
            // backend receives.
            jsonObject.put("PayloadType", "UplaodPicture");
            jsonObject.put("Message", Constants.AppNameAndVersion);
            jsonObject.put("Version", Constants.AppNameAndVersion);
            jsonObject.put("Payload", payloadJsonObject);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        String response = HttpRequests.HttpPostRequests(HttpRequests.passenger_uploadpicture, jsonObject);

        deliverResultToReceiver(response);
    }

    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // The result code is always 0, and only the "result" string is returned.
        mReceiver.send(0, bundle);
    }

}
