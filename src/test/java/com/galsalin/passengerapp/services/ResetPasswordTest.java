package com.galsalin.passengerapp.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galsalin.passengerapp.Host;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {
    @Test
    public void resetsWithTheMailedCode() throws JSONException {
        String email = "reset." + System.nanoTime() + "@example.com";
        String clientId = RegisterServiceTest.register(email, "+523322223333").getJSONObject("Payload").getString("ClientId");

        String sent = Host.unwrap(Host.startService(SendResetPasswordEmailService.class, "email", email)).getString("Message");
        List<String> mails = Host.mails(email);
        String code = mails.get(mails.size() - 1).replaceAll(".*?(\\d{6}).*", "$1");
        String reset = Host.unwrap(Host.startService(ResetPasswordService.class, "email", email, "resetCode", code,
                "newPassword", "secret2")).getString("Message");

        assertTrue(sent, sent.contains("is sent"));
        assertTrue(reset, reset.contains("success"));
        assertTrue(verifies(clientId, "secret2"));
        assertFalse(verifies(clientId, "secret1"));
    }

    private static boolean verifies(String clientId, String password) throws JSONException {
        return Host.unwrap(Host.startService(VerifyAccountService.class, "clientId", clientId, "password", password))
                .getJSONObject("Payload").getBoolean("isAccountVerified");
    }
}
