/* Stand-in for the Google Places API for Android (play-services-places): its place data come from
 * Google's Places web service (see GeoDataApi). */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public class Places {

    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");

    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    private Places() {
    }
}
