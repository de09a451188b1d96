package com.galsalin.passengerapp.utils;

import static org.junit.Assert.assertEquals;

import android.widget.TimePicker;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The rules of utils that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void dateDiffIsSecondMinusFirstInTheUnit() {
        Date first = new Date(1_700_000_000_000L), second = new Date(first.getTime() + (25 * 60 + 59) * 1000);
        assertEquals(25, Utils.getDateDiff(first, second, TimeUnit.MINUTES));
        assertEquals(-25, Utils.getDateDiff(second, first, TimeUnit.MINUTES));
    }

    @Test
    public void formattedValueHasTwoDecimalsAndADot() {
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            assertEquals("12.50", Utils.getFromatedValue(12.5));
            assertEquals("3.14", Utils.getFromatedValue(3.14159));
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

    @Test
    public void timePickerKeepsTheMinimumOnTodayOnly() {
        assertEquals(12, hourAfterTurningTo11(Calendar.getInstance()));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(11, hourAfterTurningTo11(tomorrow));
    }

    /** Opens a picker for day with minimum 12:30, as TimePickerFragment does, turns it to 11:30 and gives the hour it shows. */
    private static int hourAfterTurningTo11(Calendar day) {
        CustomTimePickerDialog dialog = new CustomTimePickerDialog(RuntimeEnvironment.getApplication(),
                android.R.style.Theme_Holo_Light_Dialog, null, 12, 30, true,
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.setMin(12, 30);
        dialog.show();
        TimePicker picker = ReflectionHelpers.getField(dialog, "mTimePicker");
        picker.setHour(11);
        return picker.getHour();
    }
}
