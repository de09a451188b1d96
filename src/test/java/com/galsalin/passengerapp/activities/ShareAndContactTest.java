/*
 * Checks the Share and Contact us screens that open from the main screen's drawer. launchLoggedIn
 * stores a registered client id in the credentials, so the main screen starts as that passenger,
 * and openFromDrawer builds the screen from the intent the chosen drawer entry starts. The
 * drawer's positions differ by login state: Contact us is entry 3 when logged in and entry 1 when
 * logged out. Each test checks the started intents or the shown text against string resources.
 */
package com.galsalin.passengerapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.utils.Utils;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drawer's Share and Contact us screens. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndContactTest {

    /**
     * Clears the static client id so later tests do not start logged in.
     */
    @After
    public void logOut() {
        Utils.setClientId(null);
    }

    /** The main screen of a passenger who registered earlier (the stored login MainActivity restores). */
    static MainActivity launchLoggedIn() throws JSONException {
        // The nanoTime suffix makes each registration's email unique; commit writes the client id
        // before launch reads it.
        AccountTest.creds().edit().putString("clientId", AccountTest.register("ana." + System.nanoTime() + "@example.com", "+523311112222")).commit();
        // A device grants the manifest's INTERNET at install; Robolectric grants nothing unasked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        StartTest.placeDevice(20.6767, -103.3475);
        return StartTest.launch();
    }

    /** Taps the drawer entry at position and opens the screen it starts (with no result asked). */
    static <T extends Activity> T openFromDrawer(MainActivity main, int position, Class<T> screen) {
        // A request code of -1 means the entry starts its screen without asking for a result.
        return Robolectric.buildActivity(screen, MainScreenTest.open(main, position, screen, -1).intent).setup().get();
    }

    @Test
    public void shareOpensFacebookAndTwitter() throws JSONException {
        ShareActivity share = openFromDrawer(launchLoggedIn(), 4, ShareActivity.class);

        share.findViewById(R.id.imageButton_facebookShare).performClick();
        Intent facebook = shadowOf(share).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        // The extras are passed as the failure message, so a mismatch shows what was actually
        // sent.
        assertTrue(facebook.getExtras().toString(), facebook.getExtras().toString().contains(share.getString(R.string.facebook_page)));

        share.findViewById(R.id.imageButton_twitterShare).performClick();
        // The tweet is started as a Uri, whose text query parameter must equal the share string.
        Uri tweet = shadowOf(share).getNextStartedActivity().getData();
        assertEquals(share.getString(R.string.twitter_share_text), tweet.getQueryParameter("text"));

        // Like forwards the tap to the LikeView, which the served Facebook SDK keeps disabled here.
        share.findViewById(R.id.button_likeUsOnFacebook).performClick();
    }

    @Test
    public void contactUsShowsTheOperatorLoggedInAndOut() throws JSONException {
        assertContact(openFromDrawer(launchLoggedIn(), 3, ContactUsActivity.class));
        // Clearing both the static client id and the stored credentials makes the next launch a
        // logged-out one.
        Utils.setClientId(null);
        AccountTest.creds().edit().clear().commit();
        assertContact(openFromDrawer(StartTest.launch(), 1, ContactUsActivity.class));
    }

    /**
     * Contact us must show the same phone, email and address resources whether or not a passenger
     * is logged in.
     */
    private static void assertContact(ContactUsActivity contact) {
        assertEquals(contact.getString(R.string.contact_us_phone), ((TextView) contact.findViewById(R.id.textView_contactUsPhone)).getText().toString());
        assertEquals(contact.getString(R.string.contact_us_email), ((TextView) contact.findViewById(R.id.textView_contactUsEmail)).getText().toString());
        assertEquals(contact.getString(R.string.contact_us_address), ((TextView) contact.findViewById(R.id.textView_contactUsAddress)).getText().toString());
    }
}
