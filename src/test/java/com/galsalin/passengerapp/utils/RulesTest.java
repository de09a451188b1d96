package com.galsalin.passengerapp.utils;

import static org.junit.Assert.assertEquals;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** The rules of utils that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void formattedValueHasTwoDecimalsAndADot() {
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            assertEquals("12.50", Utils.getFromatedValue(12.5));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void directionsDecodeGooglesExamplePolyline() throws JSONException {
        JSONObject answer = new JSONObject("{routes:[{legs:[{steps:[{polyline:{points:'_p~iF~ps|U_ulLnnqC_mqNvxq`@'}}]}]}]}");
        List<HashMap<String, String>> path = new DirectionsJSONParser().parse(answer).get(0);
        double[][] expected = {{38.5, -120.2}, {40.7, -120.95}, {43.252, -126.453}};

        assertEquals(expected.length, path.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], Double.parseDouble(path.get(i).get("lat")), 1e-9);
            assertEquals(expected[i][1], Double.parseDouble(path.get(i).get("lng")), 1e-9);
        }
    }
}
