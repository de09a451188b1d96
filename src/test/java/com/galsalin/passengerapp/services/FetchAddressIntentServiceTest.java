/*
 * Checks the message FetchAddressIntentService returns under Constants.RESULT_DATA_KEY when it
 * gives no address. Each case starts the service under Robolectric with a Host.Receiver in the
 * intent, and with or without a Location. It then runs Host and compares the message in the
 * receiver's data with the app's string resources.
 */
package com.galsalin.passengerapp.services;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.galsalin.passengerapp.Host;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FetchAddressIntentServiceTest {

    /** Starts the service as MainActivity's camera listener does (no position when null). */
    private static Bundle fetch(Double latitude, Double longitude) {
        Host.Receiver receiver = new Host.Receiver();
        Context app = RuntimeEnvironment.getApplication();
        // The receiver goes in every intent, since the result of each case is read back from it.
        Intent intent = new Intent(app, FetchAddressIntentService.class).putExtra(Constants.RECEIVER, receiver);
        // A non-null latitude needs a non-null longitude too, because setLongitude takes a double
        // and unboxing null throws a NullPointerException.
        if (latitude != null) {
            // The provider name is left empty; only the coordinates are set.
            Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            intent.putExtra(Constants.LOCATION_DATA_EXTRA, location);
        }
        app.startService(intent);
        // receiver.data is read only after Host.run(), so the test sees what the receiver got from
        // the service rather than its state right after startService.
        Host.run();
        return receiver.data;
    }

    @Test
    public void answersWhyThereIsNone() {
        Context app = RuntimeEnvironment.getApplication();
        // Latitude 0 and longitude 0 must give no_address_found. Leaving out LOCATION_DATA_EXTRA
        // altogether must give no_location_data_provided instead.
        assertEquals(app.getString(R.string.no_address_found), fetch(0.0, 0.0).getString(Constants.RESULT_DATA_KEY));
        assertEquals(app.getString(R.string.no_location_data_provided), fetch(null, null).getString(Constants.RESULT_DATA_KEY));
    }
}
