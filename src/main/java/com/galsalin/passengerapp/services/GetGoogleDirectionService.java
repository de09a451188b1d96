/*
 * Fetches a route from the Google Directions web service on the IntentService worker thread.
 * onHandleIntent reads the receiver and the two points, builds a GET URL and reads the whole body
 * into one string. deliverResultToReceiver sends that string with code 0, so the receiver can tell
 * a failure only by an empty result.
 */
package com.galsalin.passengerapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.galsalin.passengerapp.utils.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the Google Directions web service for the route between the intent's origin and dest
 * ("lat, lng" strings). The answer's JSON goes back unparsed under "result", empty on failure.
 */
public class GetGoogleDirectionService extends IntentService {
    private static final String TAG = "GetGoogleDirectionIS";
    /**
     * Set anew for each intent; IntentService handles intents one at a time, so
     * deliverResultToReceiver sees the receiver of the intent in hand.
     */
    protected ResultReceiver mReceiver;

    public GetGoogleDirectionService(String name) {
        super(TAG);
    }

    public GetGoogleDirectionService() {
        super("GetGoogleDirectionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the receiver passed in via the intent
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        if (mReceiver == null) Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
        else {
            String origin = intent.getStringExtra("origin");
            String dest = intent.getStringExtra("dest");

            InputStream is = null;
            StringBuilder total = new StringBuilder();
            try {
                // URL-encoding keeps the "lat, lng" form intact in the query: "51.5, -0.12" is
                // sent as 51.5%2C+-0.12. A missing origin or dest makes encode throw, and the
                // catch leaves the result empty.
                URL url = new URL("https://maps.googleapis.com/maps/api/directions/json?origin="
                        + URLEncoder.encode(origin, "UTF-8") + "&destination=" + URLEncoder.encode(dest, "UTF-8")
                        + "&key=YOUR_GOOGLE_MAPS_API_KEY");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.connect();
                is = conn.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                String line;
                // readLine drops the line breaks, so the body is joined into one line, which JSON
                // parsing does not mind.
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
            } catch (Exception e) {
                // Any failure ends reading, including an HTTP error status that makes
                // getInputStream throw; whatever was read so far is still sent.
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            deliverResultToReceiver(total.toString());
        }
    }

    /**
     * Sends the result to the receiver.
     */
    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        mReceiver.send(0, bundle);
    }
}
