package com.galsalin.passengerapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galsalin.passengerapp.Host;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterServiceTest {
    @Test
    public void registersAnEmailOnce() throws JSONException {
        String email = "ana." + System.nanoTime() + "@example.com";
        JSONObject payload = register(email, "+523311112222").getJSONObject("Payload");
        JSONObject again = register(email, "+523311113333");

        assertFalse(payload.getBoolean("IsMobileVerified"));
        assertEquals(email, payload.getString("Email"));
        assertEquals("+523311112222", payload.getString("Mobile"));
        assertFalse(again.has("Payload"));
        assertEquals("An account with this email already exists", again.getString("Message"));
    }

    /** Registers a passenger as RegisterActivity does; the answer as its receiver reads it. */
    static JSONObject register(String email, String mobile) throws JSONException {
        return Host.unwrap(Host.startService(RegisterService.class, "firstName", "Ana", "lastName", "Lopez",
                "email", email, "password", "secret1", "mobile", mobile));
    }
}
