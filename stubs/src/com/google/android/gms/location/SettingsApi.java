/* Stand-in for Google Play services' SettingsApi (play-services-location): checks the requests
 * against the device's location providers. A high-accuracy request needs GPS, the others GPS or
 * the network provider; when that is off, the resolution is the system's location settings
 * screen. */
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                      LocationSettingsRequest request) {
        LocationManager locationManager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        for (LocationRequest locationRequest : request.getLocationRequests()) {
            boolean highAccuracy = locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY;
            if (!(gps || (network && !highAccuracy))) {
                Status status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                        "location is off for priority " + locationRequest.getPriority(),
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                return PendingResult.of(new LocationSettingsResult(status));
            }
        }
        return PendingResult.of(new LocationSettingsResult(new Status(LocationSettingsStatusCodes.SUCCESS)));
    }
}
