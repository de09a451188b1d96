package com.galsalin.passengerapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galsalin.passengerapp.Host;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneVerificationTest {
    @Test
    public void onlyTheTextedCodeVerifies() throws JSONException {
        String mobile = "+5233" + (10000000 + System.nanoTime() % 90000000);
        String clientId = RegisterServiceTest.register("phone." + System.nanoTime() + "@example.com", mobile)
                .getJSONObject("Payload").getString("ClientId");

        String sent = Host.unwrap(Host.startService(SendPhoneVerificationCodeService.class, "clientId", clientId)).getString("Message");
        List<String> texts = Host.texts(mobile);
        String code = texts.get(texts.size() - 1).replaceAll("\\D", "");
        String wrong = Host.unwrap(Host.startService(VerifyPhoneNumberService.class, "clientId", clientId,
                "verificationCode", code.equals("0000") ? "1111" : "0000")).getString("Message");
        String right = Host.unwrap(Host.startService(VerifyPhoneNumberService.class, "clientId", clientId,
                "verificationCode", code)).getString("Message");

        assertTrue(sent, sent.contains("is sent"));
        assertEquals(4, code.length());
        assertFalse(wrong, wrong.contains("success"));
        assertTrue(right, right.contains("success"));
    }
}
