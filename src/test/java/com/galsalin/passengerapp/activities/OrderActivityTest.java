/*
 * Drives OrderActivity through Robolectric against the replacement server. Static helpers log a
 * passenger in and book an order through the main screen's services. Others build the intent
 * MainActivity would hand on and open the screen either following an ongoing order or showing a
 * completed one. Each test places the device, logs in and books, then moves time on with
 * Host.advance and checks the status text, driver details, map marker, dialogs, started intents or
 * the rating the server stores. OrderPushTest reuses FROM, TO, logIn, book and lastOrder, and
 * logOut clears the client id after every test.
 */
package com.galsalin.passengerapp.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.galsalin.passengerapp.Host;
import com.galsalin.passengerapp.services.CheckOrderAvailabilityService;
import com.galsalin.passengerapp.services.ConfirmBookingService;
import com.galsalin.passengerapp.services.GetRecentOrdersService;
import com.galsalin.passengerapp.utils.Utils;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The order screen against the replacement server: following, cancelling, calling, rating. */
@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {
    /** A pickup in the centre and a drop-off 900 m north of it. */
    static final String FROM = "20.6767,-103.3475", TO = "20.6848,-103.3478";

    /** A passenger registered through the app's service and logged in as LoginActivity leaves one. */
    static void logIn() throws JSONException {
        // System.nanoTime() in the e-mail gives each call a distinct address, so repeated logins
        // within one run never register the same passenger twice.
        Utils.setClientId(AccountTest.register("ana." + System.nanoTime() + "@example.com", "+523311112222"));
        // The id is written under the same preferences key LoginActivity uses, so screens that
        // read the stored session find this passenger.
        AccountTest.creds().edit().putString("clientId", Utils.getClientId()).commit();
    }

    /** The passenger's latest order as the recent orders list it. */
    static JSONObject lastOrder() throws JSONException {
        // Takes the first entry of Payload.OrderDetail as the latest order; if the array is empty,
        // getJSONObject(0) throws JSONException.
        return Host.unwrap(Host.startService(GetRecentOrdersService.class)).getJSONObject("Payload").getJSONArray("OrderDetail").getJSONObject(0);
    }

    /** Quotes and books a car, paid in cash, through the main screen's services; gives the order id. */
    static String book(String from, String to, String... pickupTime) throws JSONException {
        // The quote's reply supplies the OrderId that the confirmation then books. pickupTime is
        // an optional vararg: book(from, to) sends a null pickupTime, and only its first value is
        // ever used.
        String orderId = Host.unwrap(Host.startService(CheckOrderAvailabilityService.class, "carType", "Car",
                "fromLocation", "Avenida Juarez 650", "fromLocationPostcode", "44100", "fromLocationLatLong", from,
                "toLocation", "Avenida Alcalde 900", "toLocationPostcode", "44280", "toLocationLatLong", to,
                "paymentModel", "Meter", "pickupTime", pickupTime.length > 0 ? pickupTime[0] : null)).getString("OrderId");
        // Confirmation is a second service call on the same order id, paying cash; its reply is
        // not read.
        Host.startService(ConfirmBookingService.class, "orderId", orderId, "paymentMethod", "Cash", "paymentModel", "Meter",
                "paymentReference", "Default", "noteToDriver", "");
        return orderId;
    }

    /** The order screen with the extras MainActivity.goToOrderActivity hands it. */
    static Intent orderScreen(String orderId, String from, String to) {
        // From and to are passed separately from the order id, so a test can give the screen a
        // pickup such as "Unknown" that differs from what was booked.
        return new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("orderId", orderId)
                .putExtra("fromLocation", "Avenida Juarez 650").putExtra("fromLocationPostcode", "44100")
                .putExtra("fromLocationLatLong", from).putExtra("toLocation", "Avenida Alcalde 900")
                .putExtra("toLocationPostcode", "44280").putExtra("toLocationLatLong", to).putExtra("paymentType", "Cash");
    }

    /** The order screen following an ongoing order (isCurrentlyOngoing, as MainActivity hands it on). */
    static ActivityController<OrderActivity> following(String orderId, String from, String to) {
        // setup() takes the activity through create, start and resume. The controller is returned
        // rather than the activity so tests can later pause, stop and destroy it.
        return Robolectric.buildActivity(OrderActivity.class, orderScreen(orderId, from, to).putExtra("isCurrentlyOngoing", true)).setup();
    }

    /** A completed order as the recent orders hand it on, opened after its journey. */
    static OrderActivity completed() throws JSONException {
        // Fifteen minutes (15 * 60000 ms) pass before the screen is built. The screen is then
        // built with orderState Complete, an empty rating and a 50.0 total, so it opens as a
        // finished journey awaiting a rating.
        String id = book(FROM, TO);
        Host.advance(15 * 60000);
        return Robolectric.buildActivity(OrderActivity.class, orderScreen(id, FROM, TO).putExtra("orderState", "Complete")
                .putExtra("rating", "").putExtra("totalPrice", "50.0")).setup().get();
    }

    /**
     * Copies the text into a String so assertEquals compares contents rather than CharSequence
     * instances.
     */
    static String text(TextView view) {
        return view.getText().toString();
    }

    /**
     * Runs after every test, so a later test that never calls logIn starts logged out.
     */
    @After
    public void logOut() {
        Utils.setClientId(null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void followsTheDriverToThePickupAndTheJourneyToItsFare() throws JSONException {
        // The device stays at FROM while the booking uses its own pickup and drop-off, 0.01° of
        // latitude apart; the route asserted below runs from that pickup (20.72, -103.385) to that
        // drop-off (20.71, -103.385).
        StartTest.placeDevice(20.6767, -103.3475);
        logIn();
        // Sofia Castillo's car waits alone 500 m due west of this pickup, in the town's north-west.
        String from = "20.7200,-103.3850", to = "20.7100,-103.3850";
        OrderActivity order = following(book(from, to), from, to).get();
        // The centre pixel before any reply belongs to the placeholder; it is kept to show that
        // the driver's picture later replaces it.
        int placeholder = photo(order);

        // After 3000 ms the first status has arrived. Name, vehicle, plate, rating and ETA are
        // joined with spaces so one assertion checks all five views.
        Host.advance(3000);
        assertEquals("DRIVER IS ON THEIR WAY", text(order.textView_orderStatus));
        assertEquals("Sofia Castillo Toyota Yaris JAL-214-D 4.7 2 min", text(order.textView_mainDriverName) + " "
                + text(order.textView_mainVehicleBrand) + " " + text(order.textView_mainVehicleRegNumber) + " "
                + text(order.textView_driverRating) + " " + text(order.textView_liveETA));
        assertNotEquals(placeholder, photo(order));
        List<LatLng> route = order.fromToPolyline.getPoints();
        assertEquals(new LatLng(20.72, -103.385), route.get(0));
        assertEquals(new LatLng(20.71, -103.385), route.get(route.size() - 1));

        // 40000 ms later the car has moved east (longitude above -103.39), and the marker faces
        // 90°, due east, within half a degree. The ETA has dropped from 2 min to 1 min.
        Host.advance(40000);
        assertTrue(order.driverMarker.getPosition().longitude > -103.39);
        assertEquals(90, order.driverMarker.getRotation(), 0.5);
        assertEquals("1 min", text(order.textView_liveETA));

        // Six more minutes end the journey: the driver marker has been set to null, the fare reads
        // $50.00 and the feedback row is visible.
        Host.advance(6 * 60000);
        assertNull(order.driverMarker);
        assertEquals("$50.00", text(order.textView_orderFinalFareValue));
        assertEquals(View.VISIBLE, order.linearLayout_feedback.getVisibility());
    }

    /** The centre pixel of the driver's photo. */
    private static int photo(OrderActivity order) {
        // The cast throws ClassCastException if the view holds any other kind of drawable; the
        // callers' NATIVE graphics mode is what lets getPixel read real pixel values.
        Bitmap bitmap = ((BitmapDrawable) order.imageView_profileImage.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void anOrderWithAnUnknownPickupIsFollowed() throws JSONException {
        StartTest.placeDevice(20.6767, -103.3475);
        logIn();
        // The screen is given the literal pickup "Unknown" instead of coordinates, while the
        // booking itself used FROM; following still reaches the driver status.
        OrderActivity order = following(book(FROM, TO), "Unknown", TO).get();
        Host.advance(3000);
        assertEquals("DRIVER IS ON THEIR WAY", text(order.textView_orderStatus));

        // Rebooking it keeps the main screen's pickup.
        order.linearLayout_rebookOrder.performClick();
        MainActivity main = StartTest.launch();
        LatLng pickup = main.pickupLocationLatLng;
        // The result that the rebook tap set on the order screen is delivered with request code
        // 777. After Host.run the main screen's pickup must equal the one it held before.
        main.onActivityResult(777, Activity.RESULT_OK, shadowOf(order).getResultIntent());
        Host.run();
        assertEquals(pickup, main.pickupLocationLatLng);
    }

    @Test
    public void followingStartsOnceTheUserGrantsLocation() throws JSONException {
        StartTest.placeDevice(20.6767, -103.3475);
        // Both location permissions are denied before the screen opens, so it has to request them;
        // the test grants exactly what was requested and answers as granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        logIn();
        OrderActivity order = following(book(FROM, TO), FROM, TO).get();
        ShadowActivity.PermissionsRequest asked = shadowOf(order).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        order.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.advance(3000);
        assertEquals("DRIVER IS ON THEIR WAY", text(order.textView_orderStatus));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDriverPhotoThatIsNoPictureLeavesThePlaceholder() {
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, orderScreen("1", FROM, TO)).setup().get();
        int placeholder = photo(order);
        Bundle reply = new Bundle();
        // The result is a quoted JSON string that itself holds escaped JSON: Message "Picture"
        // with an empty Image, which must leave the placeholder in place.
        reply.putString("result", "\"{\\\"Message\\\":\\\"Picture\\\",\\\"Payload\\\":{\\\"Image\\\":\\\"\\\"}}\"");
        order.getDriverProfileImageResultReceiver.send(0, reply);
        Host.run();
        assertEquals(placeholder, photo(order));
    }

    @Test
    public void mainScreenMarkersTurnToTheDriversHeading() {
        // The MainActivity is built with new, without any Robolectric lifecycle. Moving 0.01° east
        // gives 90°. Moving 0.01° north and east gives about 43° rather than 45°, because at
        // latitude 20.67 a degree of longitude spans only cos(20.67°) ≈ 0.936 of a degree of
        // latitude.
        MainActivity main = new MainActivity();
        assertEquals(90, main.calculateBearing(new LatLng(20.67, -103.35), new LatLng(20.67, -103.34)), 0.5);
        assertEquals(43, main.calculateBearing(new LatLng(20.67, -103.35), new LatLng(20.68, -103.34)), 0.5);
    }

    @Test
    public void cancelShowsTheFeeAndTheNextPollShowsCancelled() throws JSONException {
        StartTest.placeDevice(20.6767, -103.3475);
        logIn();
        OrderActivity order = following(book(FROM, TO), FROM, TO).get();
        // After 45000 ms, cancelling shows a confirmation quoting a $25.00 fee. The positive
        // button confirms, and the status read 3000 ms later is the cancelled one.
        Host.advance(45000);

        order.linearLayout_cancelOrder.performClick();
        Host.run();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to cancel this job? You will be charged $25.00",
                text((TextView) dialog.findViewById(android.R.id.message)));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.advance(3000);
        assertEquals("This order has been cancelled", text(order.textView_orderStatus));
    }

    @Test
    public void closingWhileCancellingTakesTheProgressDialogAlong() throws JSONException {
        StartTest.placeDevice(20.6767, -103.3475);
        logIn();
        ActivityController<OrderActivity> following = following(book(FROM, TO), FROM, TO);
        Host.advance(3000);
        following.get().linearLayout_cancelOrder.performClick();
        Host.run();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run();
        // After confirming, the latest dialog is the cancellation's progress dialog; destroying
        // the activity while it shows must also dismiss it.
        Dialog cancelling = ShadowDialog.getLatestDialog();
        assertTrue(cancelling.isShowing());
        following.pause().stop().destroy();
        assertFalse(cancelling.isShowing());
    }

    @Test
    public void callsTheDriverAndMailsFeedback() throws JSONException {
        StartTest.placeDevice(20.6767, -103.3475);
        logIn();
        ActivityController<OrderActivity> following = following(book(FROM, TO), FROM, TO);
        Host.advance(3000);
        following.get().linearLayout_callDriver.performClick();
        // ACTION_DIAL with a tel: URI only fills in the dialer and needs no call permission; just
        // the number's prefix is checked.
        Intent dial = shadowOf(following.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getDataString().startsWith("tel:+52331234"));
        // The following screen is destroyed before completed() opens a second one, so two order
        // screens are never live at once.
        following.pause().stop().destroy();

        OrderActivity order = completed();
        order.button_emailFeedback.performClick();
        // The send intent is nested inside the started intent's EXTRA_INTENT, as a chooser carries
        // it, so it is unwrapped before its action and recipients are checked.
        Intent mail = shadowOf(order).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"feedback@passenger-api.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void ratingIsSentAndTheOrderListsAsRated() throws JSONException {
        StartTest.placeDevice(20.6767, -103.3475);
        logIn();
        OrderActivity order = completed();
        Host.advance(3000);
        assertEquals(View.VISIBLE, order.ratingBar_orderRating.getVisibility());
        // Submitting with no stars set only shows a toast. After setting 4, the same tap sends the
        // rating, finishes the screen, and the server's latest order then reports "4".
        order.button_submitRating.performClick();
        assertEquals("Please, set your rating first...", ShadowToast.getTextOfLatestToast());
        order.ratingBar_orderRating.setRating(4);
        order.button_submitRating.performClick();
        Host.run();

        assertTrue(order.isFinishing());
        assertEquals("4", lastOrder().getString("Rating"));
    }
}
