/* Stand-in for the Google Places API's AutocompleteFilter (play-services-places). The callers
 * set no filter options, so it holds none. */
package com.google.android.gms.location.places;

public class AutocompleteFilter {
}
