/* Stand-in for the Google Places API's GeoDataApi (play-services-places): asks Google's Places
 * web service (place/autocomplete and place/details) over HTTPS on a background thread, with the
 * API key of the app's com.google.android.geo.API_KEY meta-data. */
package com.google.android.gms.location.places;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * In Play services GeoDataApi is an interface served through the Play services app. Here it is a
 * class, and its results come from the web service's JSON, mapped to status 0, 7 or 13.
 */
public class GeoDataApi {

    private static final String PLACE_API = "https://maps.googleapis.com/maps/api/place/";
    private static final int SUCCESS = 0;
    private static final int NETWORK_ERROR = 7;
    private static final int ERROR = 13;

    GeoDataApi() {
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, final String... placeIds) {
        final String key = apiKey(client.getContext());
        final Locale locale = Locale.getDefault();
        return PendingResult.inBackground(new Callable<PlaceBuffer>() {
            @Override
            public PlaceBuffer call() {
                List<Place> places = new ArrayList<Place>();
                try {
                    for (String placeId : placeIds) {
                        JSONObject answer = ask("details/json?placeid=" + encode(placeId) + "&key=" + encode(key));
                        Status status = statusOf(answer);
                        if (!status.isSuccess()) {
                            return new PlaceBuffer(status, new ArrayList<Place>());
                        }
                        places.add(new Place(answer.getJSONObject("result"), locale));
                    }
                    return new PlaceBuffer(new Status(SUCCESS), places);
                } catch (IOException e) {
                    return new PlaceBuffer(new Status(NETWORK_ERROR, e.toString(), null), new ArrayList<Place>());
                } catch (JSONException e) {
                    return new PlaceBuffer(new Status(ERROR, e.toString(), null), new ArrayList<Place>());
                }
            }
        });
    }

    /** Predictions for query, favouring places near the middle of bounds when bounds is given. */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            GoogleApiClient client, final String query, final LatLngBounds bounds, AutocompleteFilter filter) {
        // The filter argument is ignored, unlike in Play services, where it narrows the
        // predictions, for example by place type.
        final String key = apiKey(client.getContext());
        return PendingResult.inBackground(new Callable<AutocompletePredictionBuffer>() {
            @Override
            public AutocompletePredictionBuffer call() {
                List<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
                try {
                    String request = "autocomplete/json?input=" + encode(query) + "&key=" + encode(key);
                    if (bounds != null) {
                        // Play services biases toward the bounds rectangle itself. Here the
                        // rectangle becomes a circle around its center whose radius reaches the
                        // northeast corner, so places in the corners of the rectangle fall outside
                        // the bias.
                        LatLng center = bounds.getCenter();
                        float[] radius = new float[1];
                        Location.distanceBetween(center.latitude, center.longitude,
                                bounds.northeast.latitude, bounds.northeast.longitude, radius);
                        request += "&location=" + center.latitude + "," + center.longitude
                                + "&radius=" + Math.round(radius[0]);
                    }
                    JSONObject answer = ask(request);
                    Status status = statusOf(answer);
                    JSONArray items = answer.optJSONArray("predictions");
                    for (int i = 0; status.isSuccess() && items != null && i < items.length(); i++) {
                        predictions.add(new AutocompletePrediction(items.getJSONObject(i)));
                    }
                    return new AutocompletePredictionBuffer(status, predictions);
                } catch (IOException e) {
                    return new AutocompletePredictionBuffer(new Status(NETWORK_ERROR, e.toString(), null), predictions);
                } catch (JSONException e) {
                    return new AutocompletePredictionBuffer(new Status(ERROR, e.toString(), null), predictions);
                }
            }
        });
    }

    /** "OK" and "ZERO_RESULTS" are successes; any other status of the web service is an error. */
    private static Status statusOf(JSONObject answer) {
        String status = answer.optString("status");
        if (status.equals("OK") || status.equals("ZERO_RESULTS")) {
            return new Status(SUCCESS);
        }
        return new Status(ERROR, status + " " + answer.optString("error_message"), null);
    }

    private static JSONObject ask(String pathAndQuery) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(PLACE_API + pathAndQuery).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + connection.getURL());
            }
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                body.append(line).append('\n');
            }
            reader.close();
            return new JSONObject(body.toString());
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String apiKey(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData.getString("com.google.android.geo.API_KEY", "") : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
