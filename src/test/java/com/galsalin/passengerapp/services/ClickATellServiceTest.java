/*
 * Runs ClickATellService through Host under Robolectric with a fresh phone number. It checks that
 * the result starts with "ID: " and that the PIN is four digits. It also checks that the only text
 * Host recorded for that number is the given text plus the PIN.
 */
package com.galsalin.passengerapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.galsalin.passengerapp.Host;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ClickATellServiceTest {
    @Test
    public void textsThePin() throws JSONException {
        // The suffix varies with System.nanoTime() from run to run, so each run texts a number of
        // its own. For example, 12345678 as the remainder gives 10000000 + 12345678 = 22345678, so
        // the number is "+523322345678".
        String number = "+5233" + (10000000 + System.nanoTime() % 90000000);
        Bundle answer = Host.startService(ClickATellService.class, "phone_number", number, "text", "Your PIN is");

        assertTrue(answer.getString("result"), answer.getString("result").startsWith("ID: "));
        assertTrue(answer.getString("pin"), answer.getString("pin").matches("\\d{4}"));
        // The text must be the "text" argument, a space and the PIN from the answer.
        assertEquals(Collections.singletonList("Your PIN is " + answer.getString("pin")), Host.texts(number));
    }
}
