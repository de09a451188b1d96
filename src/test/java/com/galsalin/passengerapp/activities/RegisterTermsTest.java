package com.galsalin.passengerapp.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.webkit.WebView;

import com.galsalin.passengerapp.Host;
import com.galsalin.passengerapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterTermsTest {
    @Test
    public void termsButtonLoadsTheTermsPage() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.button_registerTerms).performClick();
        Host.run();

        DialogFragment terms = (DialogFragment) register.getFragmentManager().findFragmentByTag("webView");
        WebView page = terms.getDialog().findViewById(R.id.webView);
        assertEquals(register.getString(R.string.terms_url), shadowOf(page).getLastLoadedUrl());
    }
}
