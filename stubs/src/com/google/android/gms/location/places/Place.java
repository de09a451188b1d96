/* Stand-in for the Google Places API's Place (play-services-places): a place as the Places web
 * service's details answer describes it. */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class Place {

    private final String mName;
    private final String mAddress;
    private final String mPhoneNumber;
    private final LatLng mLatLng;
    private final Locale mLocale;

    /** result is the "result" object of a details answer. */
    Place(JSONObject result, Locale locale) throws JSONException {
        mName = result.optString("name");
        mAddress = result.optString("formatted_address");
        mPhoneNumber = result.optString("formatted_phone_number", null);
        JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
        mLatLng = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
        mLocale = locale;
    }

    public CharSequence getName() {
        return mName;
    }

    public CharSequence getAddress() {
        return mAddress;
    }

    /** Null when the place has no known phone number. */
    public CharSequence getPhoneNumber() {
        return mPhoneNumber;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    /** The locale the place's texts were asked in. */
    public Locale getLocale() {
        return mLocale;
    }
}
