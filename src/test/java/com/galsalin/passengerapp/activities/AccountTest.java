/*
 * Drives the account screens end to end under Robolectric. Each test opens real activities, types
 * into their fields and clicks; after each click Host.run executes the started services against
 * the replacement server. The tests then check toasts, texts, mails, stored credentials and Utils.
 * Verification and reset codes are read back from what the server texted or mailed, never fixed in
 * advance. E-mails and numbers are built from System.nanoTime so each run gets accounts of its
 * own. The helpers below are static and package-visible so other screen tests can reuse them.
 */
package com.galsalin.passengerapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.galsalin.passengerapp.Host;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.services.RegisterService;
import com.galsalin.passengerapp.services.SendPhoneVerificationCodeService;
import com.galsalin.passengerapp.services.VerifyPhoneNumberService;
import com.galsalin.passengerapp.utils.Utils;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The account jobs through their screens and the replacement server: register, verify the phone,
 * log in, forgot password. The profile's are in ProfileTest.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Every passenger registered here gets this password; fill, register and the login tests all
     * rely on it.
     */
    static final String PASSWORD = "secret1";

    @Before
    public void loggedOut() {
        // The client id lives in a static field that outlives each test. Clearing it keeps one
        // test's login from carrying into the next.
        Utils.setClientId(null);
    }

    @Test
    public void registersWithTheCountryCodeAndTheTextedCode() throws JSONException {
        RegisterActivity register = open(RegisterActivity.class, null);
        click(register, R.id.button_registerTerms);
        DialogFragment terms = (DialogFragment) register.getFragmentManager().findFragmentByTag("webView");
        // The terms dialog is checked by the URL its WebView last loaded.
        assertEquals(register.getString(R.string.terms_url), shadowOf((WebView) terms.getView().findViewById(R.id.webView)).getLastLoadedUrl());
        terms.dismiss();
        click(register, R.id.linearLayout_countryCode);
        RecyclerView countries = register.getFragmentManager().findFragmentByTag("country_list_fragment").getView().findViewById(R.id.list);
        // Robolectric lays out nothing by itself. Without measure and layout getChildAt would
        // return null; 480 by 2000 pixels is tall enough for the third row to exist.
        countries.measure(0, 0);
        countries.layout(0, 0, 480, 2000);
        countries.getChildAt(2).performClick(); // France, +33
        // Example: local "0123456789" gives mobile "+33123456789", the leading 0 dropped and the
        // chosen country code prefixed. The later checks expect the app to send exactly that
        // number.
        String email = "ana." + System.nanoTime() + "@example.com", local = "0" + digits(9), mobile = "+33" + local.substring(1);
        fill(register, "Ana", "Lopez", email, local);

        // performClick is used instead of click so that Host.run does not consume a queued
        // service. peekNextStartedService can then show that nothing was started.
        register.findViewById(R.id.button_registerSignUp).performClick();
        assertEquals("Please, agree with Terms of Service.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(register).peekNextStartedService());
        register.checkBox_registerTerms.setChecked(true);
        click(register, R.id.button_registerSignUp);
        // The code is read from texts to the +33 number. Finding one there proves the app combined
        // the country code with the local number.
        verify(register, mobile);

        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertTrue(register.isFinishing());
        assertNotNull(Utils.getClientId());
        assertEquals(Utils.getClientId(), creds().getString("clientId", null));
        assertEquals(mobile, creds().getString("mobile", null));

        // The same e-mail with other names and a number must be refused, and no verification
        // screen may open.
        RegisterActivity again = open(RegisterActivity.class, null);
        fill(again, "Eva", "Ruiz", email, "3312345678");
        again.checkBox_registerTerms.setChecked(true);
        click(again, R.id.button_registerSignUp);
        assertEquals("An account with this email already exists", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    @Test
    public void signInReusesTheLoginScreen() throws PackageManager.NameNotFoundException {
        RegisterActivity register = open(RegisterActivity.class, null);
        register.findViewById(R.id.button_registerSignIn).performClick();
        // Only the started intent is inspected; no LoginActivity is built.
        Intent next = shadowOf(register).getNextStartedActivity();

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // CLEAR_TOP hands the intent to the running LoginActivity only when it is not "standard".
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, register.getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode);
        assertTrue(register.isFinishing());
    }

    @Test
    public void verificationScreenResendsAndChangesTheNumber() throws JSONException {
        // Two distinct numbers: the first for registering, the second for the last change of
        // number.
        String mobile = "+5233" + digits(8), newMobile = "+5233" + digits(8);
        String clientId = register("eva." + System.nanoTime() + "@example.com", mobile);
        // Set as after registration, since the change-number form is expected to show it (checked
        // below).
        Utils.setMobile(mobile);
        // Sends the first code before the screen opens, so the resend below brings the count of
        // texts to 2.
        Host.startService(SendPhoneVerificationCodeService.class, "clientId", clientId);
        VerificationCodeActivity screen = open(VerificationCodeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VerificationCodeActivity.class).putExtra("clientId", clientId));

        // Whichever of 0000 and 1111 differs from the real code, so the entry is wrong for
        // certain.
        type(screen, R.id.editText_verificationCode, code(mobile).equals("0000") ? "1111" : "0000");
        click(screen, R.id.button_verifyNumber);
        assertEquals("The code is not correct", screen.textView_verifyPhoneNumberErrorMessage.getText().toString());
        assertEquals(View.VISIBLE, screen.textView_verifyPhoneNumberErrorMessage.getVisibility());
        click(screen, R.id.button_verificationRequestAnotherCode);
        assertEquals(2, Host.texts(mobile).size());

        click(screen, R.id.button_verificationChangeMobileNumber);
        assertEquals(mobile, screen.editText_changeMobileNumber.getText().toString());
        // A leading 0 is neither sent nor kept.
        String local = "33" + digits(8);
        type(screen, R.id.editText_changeMobileNumber, "0" + local);
        click(screen, R.id.button_changeMobileNumber);
        // Example: typing "0" plus "33xxxxxxxx" must store "33xxxxxxxx" both in Utils and in the
        // preferences. One joined string checks both copies at once.
        assertEquals(local + " " + local, Utils.getMobile() + " " + creds().getString("mobile", null));
        click(screen, R.id.button_verificationChangeMobileNumber);
        type(screen, R.id.editText_changeMobileNumber, newMobile);
        click(screen, R.id.button_changeMobileNumber);
        assertEquals(View.GONE, screen.change_mobile_number_form.getVisibility());
        assertEquals(newMobile, Utils.getMobile());
        assertEquals(newMobile, creds().getString("mobile", null));
        // code(newMobile) reads the newest text to the new number. It only finds one if changing
        // the number texted a fresh code there.
        type(screen, R.id.editText_verificationCode, code(newMobile));
        click(screen, R.id.button_verifyNumber);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void logsInAVerifiedPassengerAndRegistersForPushes() throws JSONException {
        String email = verified();
        // With the wrong password the login screen stays open, so the correct password can then be
        // typed into the same screen.
        LoginActivity login = logIn(email, "wrong1");
        assertEquals("Incorrect email or password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        type(login, R.id.editText_loginPassword, PASSWORD);
        click(login, R.id.button_loginSignIn);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
        assertEquals(email, Utils.getEmail());
        assertEquals(Utils.getClientId(), creds().getString("clientId", null));
        assertNotNull(creds().getString("FCM_token", null));
        assertNotNull(Utils.getPushNotificationRegistrationId());
        assertEquals(Utils.getPushNotificationRegistrationId(), creds().getString("pushNotificationRegistrationId", null));
    }

    @Test
    public void anUnverifiedPassengerVerifiesBeforeLoggingIn() throws JSONException {
        String email = "ivan." + System.nanoTime() + "@plaza.example", mobile = "+5233" + digits(8);
        register(email, mobile);
        LoginActivity login = logIn(email, PASSWORD);
        // An unverified login stores no client id yet. It opens verification instead, which verify
        // completes.
        assertNull(Utils.getClientId());
        verify(login, mobile);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(Utils.getClientId(), creds().getString("clientId", null));
        assertTrue(creds().getBoolean("isAccountUser", false));
        assertNotNull(Utils.getPushNotificationRegistrationId());
    }

    @Test
    public void forgotPasswordFromTheLoginScreen() throws JSONException {
        String email = verified();
        LoginActivity login = open(LoginActivity.class, null);
        // The e-mail typed on the login screen is expected to carry into the forgot-password
        // dialog.
        type(login, R.id.editText_loginEmail, email);
        click(login, R.id.button_loginForgotPassword);
        DialogFragment forgot = (DialogFragment) login.getFragmentManager().findFragmentByTag("forgotPassword");
        assertEquals(email, ((TextView) forgot.getView().findViewById(R.id.editText_resetPasswordEmail)).getText().toString());
        click(forgot.getView(), R.id.button_sendEmail);

        // Sending from the dialog starts ResetPasswordActivity for a result on the login screen.
        ShadowActivity.IntentForResult reset = shadowOf(login).getNextStartedActivityForResult();
        ResetPasswordActivity screen = resetPassword(reset.intent, email, "secret2");
        // Passing the reset screen's result back and running the host lets the login screen show
        // its toast and close the dialog.
        shadowOf(login).receiveResult(reset.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        Host.run();
        assertEquals("Password changed successfully", ShadowToast.getTextOfLatestToast());
        assertNull(login.getFragmentManager().findFragmentByTag("forgotPassword"));

        type(login, R.id.editText_loginPassword, "secret2");
        click(login, R.id.button_loginSignIn);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    /** ResetPasswordActivity opened by the intent, given the mailed code and a new password; it has finished. */
    static ResetPasswordActivity resetPassword(Intent intent, String email, String newPassword) throws JSONException {
        ResetPasswordActivity screen = open(ResetPasswordActivity.class, intent);
        assertEquals(email, screen.editText_resetPasswordEmail.getText().toString());
        List<String> mails = Host.mails(email);
        // Takes the first run of six digits in the newest mail, e.g. "Your code is 482913." gives
        // "482913".
        type(screen, R.id.editText_resetPasswordCode, mails.get(mails.size() - 1).replaceAll(".*?(\\d{6}).*", "$1"));
        type(screen, R.id.editText_resetPasswordNewPassword, newPassword);
        click(screen, R.id.button_resetPassword);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return screen;
    }

    /** Follows the caller to the VerificationCodeActivity it opened, enters the texted code and hands the result back. */
    static void verify(Activity caller, String mobile) throws JSONException {
        // Reads the caller's next for-result intent, so it must run right after the action that
        // opened verification.
        ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
        VerificationCodeActivity screen = open(VerificationCodeActivity.class, next.intent);
        type(screen, R.id.editText_verificationCode, code(mobile));
        click(screen, R.id.button_verifyNumber);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Robolectric does not carry results between activities itself. receiveResult calls the
        // caller's onActivityResult, and Host.run then executes whatever that starts.
        shadowOf(caller).receiveResult(next.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        Host.run();
    }

    /** A passenger registered (as RegisterActivity does) with PASSWORD and a verified mobile; gives the e-mail. */
    static String verified() throws JSONException {
        String email = "pat." + System.nanoTime() + "@example.com", mobile = "+5233" + digits(8);
        String clientId = register(email, mobile);
        // Sends and then checks the code straight through the services, without opening any
        // screen.
        Host.startService(SendPhoneVerificationCodeService.class, "clientId", clientId);
        Host.startService(VerifyPhoneNumberService.class, "clientId", clientId, "verificationCode", code(mobile));
        return email;
    }

    /** Registers a passenger as RegisterActivity does; gives the client id. */
    static String register(String email, String mobile) throws JSONException {
        // unwrap turns the service's quoted result into JSON, and the client id is read from its
        // Payload object.
        return Host.unwrap(Host.startService(RegisterService.class, "firstName", "Ana", "lastName", "Lopez",
                "email", email, "password", PASSWORD, "mobile", mobile)).getJSONObject("Payload").getString("ClientId");
    }

    /** The login screen after "Sign in" with the e-mail and password and the host's run. */
    static LoginActivity logIn(String email, String password) {
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.editText_loginEmail, email);
        type(login, R.id.editText_loginPassword, password);
        // click has already run the host, so the returned screen shows the outcome of signing in.
        click(login, R.id.button_loginSignIn);
        return login;
    }

    static void fill(RegisterActivity register, String first, String last, String email, String phone) {
        type(register, R.id.editText_registerFirstName, first);
        type(register, R.id.editText_registerLastName, last);
        type(register, R.id.editText_registerEmail, email);
        type(register, R.id.editText_registerPassword, PASSWORD);
        type(register, R.id.editText_registerPhoneNumber, phone);
    }

    /** The code last texted to the number. */
    static String code(String mobile) throws JSONException {
        List<String> texts = Host.texts(mobile);
        // Keeps only the digits of the newest text, e.g. "Code: 4821" gives "4821".
        return texts.get(texts.size() - 1).replaceAll("\\D", "");
    }

    static String digits(int n) {
        // Example: n = 4 and nanoTime % 10000 = 37 gives 10037, and substring(1) gives "0037".
        // Adding 10^n keeps the leading zeros so the string has n digits.
        return String.valueOf(System.nanoTime() % (long) Math.pow(10, n) + (long) Math.pow(10, n)).substring(1);
    }

    static SharedPreferences creds() {
        // The test reads the credentials from this preferences file, so the name has to be the one
        // the app writes to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.galsalin.passengerapp.usercreds", Context.MODE_PRIVATE);
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before any find or click.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        // Searching from the decor view reaches every view in the activity's window.
        click(activity.getWindow().getDecorView(), id);
    }

    /** Clicks the view and lets the host run what that starts. */
    static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Running the host after each click lets the services the click started, and their
        // callbacks, finish before the caller asserts.
        Host.run();
    }
}
