/*
 * Robolectric tests of the main screen's booking flow, built on the helpers statically imported
 * from MainScreenTest. Each test launches the screen with start(), drives it through view clicks,
 * lets queued work run through Host, and then asserts on MainActivity's fields and views. reset
 * delegates to MainScreenTest so the app's static Utils state begins logged out and paying cash.
 * quote is the shared step before booking or cancelling, because the bottom panel and route exist
 * only after it. loggedIn is called before start(), storing a client id in the credentials the
 * screen reads.
 */
package com.galsalin.passengerapp.activities;

import static com.galsalin.passengerapp.activities.MainScreenTest.camera;
import static com.galsalin.passengerapp.activities.MainScreenTest.comeBack;
import static com.galsalin.passengerapp.activities.MainScreenTest.items;
import static com.galsalin.passengerapp.activities.MainScreenTest.search;
import static com.galsalin.passengerapp.activities.MainScreenTest.start;
import static com.galsalin.passengerapp.activities.MainScreenTest.text;
import static com.galsalin.passengerapp.activities.MainScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galsalin.passengerapp.Host;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.services.ConfirmBookingService;
import com.galsalin.passengerapp.services.LoginService;
import com.galsalin.passengerapp.utils.Utils;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The main screen's trip: pickup time, timely tab, quote, booking and cancelling the quote. */
@RunWith(RobolectricTestRunner.class)
public class MainBookingTest {

    @Before
    public void reset() {
        // A throwaway MainScreenTest is created only to reuse its reset of the static Utils
        // fields, which both test classes share.
        new MainScreenTest().reset();
    }

    /** A new passenger as a returning user: the login (through the app's login service) kept from an earlier session. */
    static void loggedIn() throws JSONException {
        // Starts LoginService with the verified account's email and the shared password;
        // Host.unwrap gives the JSON reply, and the client id sits under Payload.ClientId.
        String id = Host.unwrap(Host.startService(LoginService.class, "email", AccountTest.verified(), "password", AccountTest.PASSWORD))
                .getJSONObject("Payload").getString("ClientId");
        // Stores the id under clientId in AccountTest's credential preferences; apply() writes to
        // disk later, but SharedPreferences makes the value readable in memory at once.
        AccountTest.creds().edit().putString("clientId", id).apply();
    }

    /** Presses the quote button and waits for the quote, and for its route when there is a drop-off. */
    static void quote(MainActivity main) throws InterruptedException {
        main.imageButton_checkOrderAvailability.performClick();
        // A visible bottom panel marks the quote. With a drop-off, the wait also needs
        // lineOptions, because the route is filled in on its own. With no drop-off
        // (dropoffLocationLatLng null), the panel alone ends the wait.
        waitFor(() -> main.linearLayout_mainBottom.getVisibility() == View.VISIBLE
                && (main.dropoffLocationLatLng == null || main.lineOptions != null));
    }

    static String dialogMessage() {
        // Reads the message of the most recently shown dialog through android.R.id.message, the
        // platform id of an AlertDialog's message text; with no dialog shown, this throws.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void near(LatLng expected, LatLng actual) {
        // A tolerance of 1e-5 degrees, about a metre of latitude, matches the precision of encoded
        // polyline points.
        assertEquals(expected.latitude, actual.latitude, 1e-5);
        assertEquals(expected.longitude, actual.longitude, 1e-5);
    }

    /** Opens the pickup date-time picker and picks tomorrow at 10:30; gives that day. */
    static Calendar pickTomorrowAt1030(MainActivity main) {
        main.imageButton_setPickupDateTime.performClick();
        // Host.run() lets the click's posted work finish, so the fragment tagged datePicker exists
        // before it is looked up.
        Host.run();
        View picker = main.getFragmentManager().findFragmentByTag("datePicker").getView();
        // The date comes from the device clock, so callers compute the expected date text instead
        // of fixing it.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(tomorrow.get(Calendar.YEAR),
                tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) picker.findViewById(R.id.timePicker)).setCurrentHour(10);
        ((TimePicker) picker.findViewById(R.id.timePicker)).setCurrentMinute(30);
        // OK hands the picked date and time to the screen. The returned Calendar carries
        // tomorrow's date but not 10:30.
        picker.findViewById(R.id.button_dateTimeOk).performClick();
        Host.run();
        return tomorrow;
    }

    @Test
    public void bookLaterShowsThePickupTimeAndPressingAgainCancelsIt() throws Exception {
        MainActivity main = start();
        // The pattern gives a three-letter month, a two-digit day and a four-digit year in the
        // default locale, which the screen's date text must match.
        String day = new SimpleDateFormat("MMM dd, yyyy").format(pickTomorrowAt1030(main).getTime());
        assertEquals(day, text(main.textView_advancedPickupDate));
        assertEquals("10:30", text(main.textView_advancedPickupTime));
        assertEquals(View.VISIBLE, main.linearLayout_advancedPickupDateTime.getVisibility());
        assertEquals(View.GONE, main.textView_pickupTime.getVisibility());

        // A second press on the same button while a time is set drops the advance booking and
        // brings back the live estimate.
        main.imageButton_setPickupDateTime.performClick();
        Host.advance(5000);
        assertEquals(View.GONE, main.linearLayout_advancedPickupDateTime.getVisibility());
        assertEquals(View.VISIBLE, main.textView_pickupTime.getVisibility());
        // The live estimate reads like "7 Min".
        assertTrue(text(main.textView_pickupTime).matches("\\d+ Min"));

        pickTomorrowAt1030(main);
        quote(main);
        // The ETA text joins label, date and time with two spaces on each side.
        assertEquals("Pickup:  " + day + "  10:30", text(main.textView_ETA));
    }

    @Test
    public void theTimelyTabPricesTheChosenHours() throws Exception {
        MainActivity main = start();
        // This build hides the transfer/timely panel (FlavourConstants.isTimelyBookingEnabled is false).
        assertEquals(View.GONE, main.linearLayout_timelyBooking.getVisibility());

        // Tab 1 is the timely tab. Selecting it still loads and shows its inner panel while the
        // outer panel is hidden.
        main.tabHost.setCurrentTab(1);
        Host.run();
        assertEquals(View.VISIBLE, main.linearLayout_timelyBookingInner.getVisibility());
        // The default is two hours at $250 an hour: 2 × 250 = $500. Each hour adds about 32.19 km
        // (64.37 / 2).
        assertEquals("2 hours (64.37 km)", text(main.textView_timelyBookingDuration));
        assertEquals("$500.00", text(main.textView_timelyBookingPrice));

        main.linearLayout_timelyBookingDuration.performClick();
        Host.run();
        ListView hours = ((android.support.v4.app.DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("timelyBookingDuration")).getView().findViewById(R.id.listView_bookingDurations);
        // Row 1 is the second duration, three hours: 3 × 32.19 ≈ 96.56 km and 3 × 250 = $750.
        hours.performItemClick(hours.getAdapter().getView(1, null, hours), 1, 1);
        Host.run();
        assertEquals("3 hours (96.56 km)", text(main.textView_timelyBookingDuration));
        assertEquals("$750.00", text(main.textView_timelyBookingPrice));
        // Switching to Estate reprices the same three hours at $900, which is $300 an hour against
        // $250 for the car.
        main.linearLayout_estate.performClick();
        assertEquals("$900.00", text(main.textView_timelyBookingPrice));

        quote(main);
        // On the timely tab, the quote leaves the per-trip estimated fare hidden.
        assertEquals(View.GONE, main.textView_estimatedFare.getVisibility());
    }

    @Test
    public void timelyDurationsCoverTheMinimumAndAFailedSettingsReplyIsTold() throws Exception {
        MainActivity main = start();
        // While the timely settings are null, as reset leaves them, the duration list has no rows.
        assertEquals(0, durations(main).getCount());

        main.tabHost.setCurrentTab(1);
        // The test answers the settings service by hand: the receiver comes from the started
        // intent's extra, and an empty result string is taken as failure.
        Bundle failed = new Bundle();
        failed.putString("result", "");
        ((ResultReceiver) shadowOf(main).getNextStartedService().getParcelableExtra("com.galsalin.passengerapp.RECEIVER")).send(0, failed);
        // After the failure, the toast appears and both the spinner and the inner panel stay
        // hidden.
        Host.run();
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.progressBar_timelyBooking.getVisibility());
        assertEquals(View.GONE, main.linearLayout_timelyBookingInner.getVisibility());

        // Leaving and re-entering the tab starts the settings request again, and this time the
        // service replies.
        main.tabHost.setCurrentTab(0);
        main.tabHost.setCurrentTab(1);
        Host.run();
        // An operator whose minimum is an hour and a half books two one-hour blocks at least.
        Utils.getTimelyBookingSettingsPayload.getOperatorTimelyBookingSetting().setMinBookingTime(90);
        // The minimum is rounded up to whole hours: 90 / 60 = 1.5 becomes 2, so the first row is
        // two hours.
        assertEquals("2 hours (64.37 km)", durations(main).getItem(0));
    }

    /** Opens the timely duration list; gives its rows. */
    static android.widget.ListAdapter durations(MainActivity main) {
        // Calls the screen's opener directly instead of clicking the duration row.
        main.showTimelyBookingDurationDialog();
        Host.run();
        return ((ListView) ((android.support.v4.app.DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("timelyBookingDuration")).getView().findViewById(R.id.listView_bookingDurations)).getAdapter();
    }

    @Test
    public void aQuoteShowsFareEtaAndTheRouteDrawnFromTheDirections() throws Exception {
        MainActivity main = start();
        // Only the drop-off is searched; the pickup stays at the device position from start().
        search(main, main.linearLayout_generalDropoffView, "Independencia 200 Tlaquepaque");
        LatLng pickup = main.pickupLocationLatLng, dropoff = main.dropoffLocationLatLng;
        quote(main);

        // The fare must look like "Estimated fare: $123.45". The text itself is passed as the
        // failure message, so a mismatch shows what was displayed.
        assertTrue(text(main.textView_estimatedFare), text(main.textView_estimatedFare).matches("Estimated fare: \\$\\d+\\.\\d\\d"));
        assertEquals(View.VISIBLE, main.textView_estimatedFare.getVisibility());
        assertTrue(text(main.textView_ETA), text(main.textView_ETA).matches("Estimated time: \\d+ Min"));
        // The vehicle-type strip is hidden while the quote shows.
        assertEquals(View.GONE, main.horizontalScrollView_mainHSV.getVisibility());
        // The route the directions answer encodes: east or west first, then north or south.
        List<LatLng> route = main.fromToPolyline.getPoints();
        near(pickup, route.get(0));
        assertTrue(route.stream().anyMatch(p -> Math.abs(p.latitude - pickup.latitude) < 1e-5
                && Math.abs(p.longitude - dropoff.longitude) < 1e-5));
        near(dropoff, route.get(route.size() - 1));
        // More than ten points shows the polyline was decoded from the directions, not drawn as
        // one pickup-to-drop-off segment.
        assertTrue(route.size() > 10);
        assertEquals(pickup, main.pickupLocationMarker.getPosition());
        assertEquals(dropoff, main.dropoffLocationMarker.getPosition());
    }

    @Test
    public void withoutDropOffTheMinimumFareAndAPickupOutOfReachIsRefused() throws Exception {
        MainActivity main = start();
        // With no drop-off, the wait needs only the panel, and the fare falls back to the minimum.
        quote(main);
        assertEquals("Minimum fare: $50.00", text(main.textView_estimatedFare));
        assertNull(main.lineOptions);

        // The first quote is cancelled before the pickup is moved.
        main.linearLayout_mainBookCancel.performClick();
        Host.run();
        // A pickup in Tequila with no drop-off is outside the service radius.
        search(main, main.linearLayout_generalPickupView, "Jose Cuervo 50 Tequila");
        // The click is not wrapped in quote(): the panel never appears here, so that wait would
        // time out.
        main.imageButton_checkOrderAvailability.performClick();
        Host.run();
        assertEquals("Sorry, either the pickup or dropoff address should be within the operator's service radius.", dialogMessage());
        assertEquals(View.GONE, main.linearLayout_mainBottom.getVisibility());
    }

    @Test
    public void aLoggedInPassengerBooksWithANoteAndTheChosenPaymentAndTheOrderOpens() throws Exception {
        // The client id is stored before launch, so the screen starts as a returning user's.
        loggedIn();
        MainActivity main = start();
        quote(main);
        assertEquals(View.GONE, main.button_cardPayment.getVisibility());
        main.button_accountPayment.performClick();
        main.button_noteToDriver.performClick();
        assertEquals(View.VISIBLE, main.linearLayout_noteToDriver.getVisibility());
        main.editText_noteToDriver.setText("Blue gate");

        // With no default payment method, booking stops at a prompt and starts no service.
        Utils.defaultPaymentMethod = null;
        main.button_mainBookNow.performClick();
        assertEquals("Please, select a payment method", dialogMessage());
        assertNull(shadowOf(main).peekNextStartedService());
        Utils.defaultPaymentMethod = "Cash";

        main.button_mainBookNow.performClick();
        // peek leaves the intent queued, so the ConfirmBookingService request can be inspected
        // before Host.run() handles it.
        Intent booking = shadowOf(main).peekNextStartedService();
        assertEquals(ConfirmBookingService.class.getName(), booking.getComponent().getClassName());
        assertEquals("Blue gate", booking.getStringExtra("noteToDriver"));
        Host.run();

        assertEquals("Booking received", ShadowToast.getTextOfLatestToast());
        Intent order = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(main.orderId, order.getStringExtra("orderId"));
        // Cash is the default, but the Account button pressed earlier decides the payment type
        // passed to the order screen.
        assertEquals("Account", order.getStringExtra("paymentType"));
        assertEquals(View.GONE, main.linearLayout_mainBottom.getVisibility());
    }

    @Test
    public void bookingLoggedOutAsksForTheLoginAndThenBooks() throws Exception {
        // The verified account is made before launch and used to log in after the booking prompt.
        String email = AccountTest.verified();
        MainActivity main = start();
        assertEquals(Arrays.asList("Log in", "Contact us"), items(main));
        // Drawer item 0 starts LoginActivity with request code 888; booking while logged out later
        // uses the same code.
        MainScreenTest.open(main, 0, LoginActivity.class, 888);
        quote(main);
        main.button_mainBookNow.performClick();
        IntentForResult toLogin = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());
        assertEquals(888, toLogin.requestCode);

        LoginActivity login = AccountTest.logIn(email, AccountTest.PASSWORD);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The login's own result code and data are handed back to the main screen.
        comeBack(main, toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // Once logged in, the drawer lists the account items in place of Log in.
        assertEquals(Arrays.asList("Profile", "Payment methods", "Recent orders", "Contact us", "Share"), items(main));
        assertEquals("Cash", text(main.textView_paymentMethodText));
        // The quote survives the login, so a second press books at once.
        assertEquals(View.VISIBLE, main.linearLayout_mainBottom.getVisibility());

        main.button_mainBookNow.performClick();
        Host.run();
        Intent order = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(main.orderId, order.getStringExtra("orderId"));
    }

    @Test
    public void cancellingTheQuoteByItsButtonOrBackRestoresTheScreen() throws Exception {
        MainActivity main = start();
        search(main, main.linearLayout_generalDropoffView, "Vallarta 2000");
        quote(main);
        main.linearLayout_mainBookCancel.performClick();
        Host.run();
        assertRestored(main);
        // Nothing for onResume to bring the pickup and drop-off pins back from.
        assertNull(main.pickupLocationLatLngActual);
        assertNull(main.dropoffLocationLatLngActual);

        // Host.advance(5000) runs between the cancel and the second quote.
        Host.advance(5000);
        quote(main);
        // Back while a quote shows only cancels it; the activity keeps running.
        main.onBackPressed();
        Host.run();
        assertRestored(main);
        assertTrue(!main.isFinishing());
    }

    static void assertRestored(MainActivity main) {
        assertEquals(View.GONE, main.linearLayout_mainBottom.getVisibility());
        assertEquals(View.VISIBLE, main.horizontalScrollView_mainHSV.getVisibility());
        assertEquals(View.VISIBLE, main.relativeLayout_mainAddressBar.getVisibility());
        // The drop-off row shows the empty-address text again.
        assertEquals(main.getString(R.string.emptyDropoffAddress), text(main.textView_dropoffLocationAddress));
        assertNull(main.lineOptions);
        // The camera is back at the launch position set by start().
        near(new LatLng(20.6767, -103.3475), camera(main));
    }
}
