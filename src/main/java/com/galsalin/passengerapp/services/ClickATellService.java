/*
 * Sends a verification SMS. onHandleIntent draws a random four-digit PIN and passes it, with the
 * phone number and text, to the HTTP GET helper. It then returns both the response and the PIN to
 * the ResultReceiver taken from the intent.
 */
package com.galsalin.passengerapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.HttpRequests;

import java.security.SecureRandom;

public class ClickATellService extends IntentService {
    private static final String TAG = "ClickATellIS";
    protected ResultReceiver mReceiver;

    public ClickATellService(String name) {
        super(TAG);
    }

    public ClickATellService() {
        super("ClickATellService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the receiver passed in via the intent
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        if (mReceiver == null) Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
        else {
            // Get the phone number and SMS text from the intent
            String phone_number = intent.getStringExtra("phone_number");
            String text = intent.getStringExtra("text");
            // Generate a 4-digit verification PIN
            String pin = "";
            // Each of the four nextInt(10) draws appends one digit to the string, so leading zeros
            // survive. For example, draws 0, 7, 3, 9 give "0739", one of 10,000 equally likely
            // codes.
            SecureRandom rand = new SecureRandom();
            for(int i=0; i<4; i++){
                int pin_digit = rand.nextInt(10);
                pin+=pin_digit;
            }
            String result = HttpRequests.ClickATellHttpGetRequest(phone_number, pin, text);

            // The PIN goes back with the result, so the receiver holds the code that was passed to
            // the request.
            deliverResultToReceiver(result, pin);

        }
    }

    /**
     * Sends the result and the generated PIN to the receiver.
     */
    private void deliverResultToReceiver(String result, String pin) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        bundle.putString("pin", pin);
        mReceiver.send(0, bundle);
    }
}
