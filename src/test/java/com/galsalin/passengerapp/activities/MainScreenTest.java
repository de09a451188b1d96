/*
 * Robolectric tests of the main screen's map, plus the shared helpers that MainBookingTest imports
 * statically. start places the device in Guadalajara and launches through StartTest. The input
 * helpers dispatch MotionEvents or clicks and then let Host run, while waitFor keeps calling
 * Host.run() until app threads catch up. reset runs before each test because Utils keeps the
 * client id, payment method and timely settings in static fields that outlive a test. open starts
 * another screen from the drawer, and comeBack then replays pause, result and resume in that
 * order.
 */
package com.galsalin.passengerapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.galsalin.passengerapp.Host;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.fragments.FindAddressFragment;
import com.galsalin.passengerapp.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The main screen's map: nearby drivers, the pickup from the map, dragging, search. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** The app's own static state, which outlives a test: logged out, paying cash, no timely settings. */
    @Before
    public void reset() {
        // A null client id means logged out.
        Utils.setClientId(null);
        Utils.defaultPaymentMethod = "Cash";
        // Null timely settings make the timely tab fetch them again.
        Utils.getTimelyBookingSettingsPayload = null;
    }

    /** The app launched in Guadalajara, on its main screen. */
    static MainActivity start() {
        // The device position is set before launch, so the screen starts at these coordinates.
        StartTest.placeDevice(20.6767, -103.3475);
        return StartTest.launch();
    }

    static GoogleMap map(MainActivity main) {
        // A one-element array lets the lambda hand the map out, because a local captured by a
        // lambda must be effectively final.
        GoogleMap[] map = new GoogleMap[1];
        main.mapFragment.getMapAsync(m -> map[0] = m);
        // Idling the main looper delivers the getMapAsync callback; without it, map[0] could still
        // be null.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Runs the host until cond holds, giving threads of the app (filters, Places, AsyncTask) time. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Checks every 20 ms up to a 60-second deadline; past the deadline the test fails with
        // "timed out" instead of hanging.
        for (long end = System.currentTimeMillis() + 60000; !cond.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass lets Host run whatever the app has queued meanwhile.
            Host.run();
        }
    }

    /** A finger on the map at dx, dy pixels from its centre. */
    static void touch(MainActivity main, int action, float dx, float dy) {
        View map = main.mapFragment.getView();
        long t = SystemClock.uptimeMillis();
        // Event coordinates are relative to the map view. For example, on an 800-pixel-high map,
        // dy -120 gives y = 400 − 120 = 280. The meta state is 0.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, action, map.getWidth() / 2f + dx, map.getHeight() / 2f + dy, 0));
    }

    /** A one-finger drag on the map by dx, dy pixels; the camera settles where it is left. */
    static void drag(MainActivity main, float dx, float dy) {
        // The single MOVE jumps straight to the offset, and UP lifts at the same point, so the
        // camera stays there.
        touch(main, MotionEvent.ACTION_DOWN, 0, 0);
        touch(main, MotionEvent.ACTION_MOVE, dx, dy);
        touch(main, MotionEvent.ACTION_UP, dx, dy);
        Host.run();
    }

    /** A quick horizontal swipe across the view, from x0 to x1. */
    static void swipe(View view, float x0, float x1) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // Four moves at 20 ms steps. For 200 to 50, x runs 162.5, 125, 87.5, 50, and UP comes at
        // 80 ms.
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x1, y, 0));
    }

    /**
     * Taps the pickup or drop-off row, types into the address search and picks its first
     * suggestion, as the passenger does; waits until the screen has the place.
     */
    static void search(MainActivity main, View row, String typed) throws InterruptedException {
        FindAddressFragment dialog = openSearch(main, row);
        AutoCompleteTextView field = dialog.getView().findViewById(R.id.editText_findAddress);
        field.setText(typed);
        // Waits until suggestions fill the field's adapter.
        waitFor(() -> field.getAdapter().getCount() > 0);
        // Picks the first suggestion by position 0; the view arguments are null.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // The dialog removes itself once the chosen place has reached the screen.
        waitFor(() -> !dialog.isAdded());
    }

    static FindAddressFragment openSearch(MainActivity main, View row) {
        row.performClick();
        Host.run();
        // The search dialog lives in the platform FragmentManager, not the support one.
        return (FindAddressFragment) main.getFragmentManager().findFragmentByTag("find_address_dialog");
    }

    static LatLng camera(MainActivity main) {
        return map(main).getCameraPosition().target;
    }

    static String text(View v) {
        return ((android.widget.TextView) v).getText().toString();
    }

    /** The drawer's items as the passenger reads them. */
    static List<String> items(MainActivity main) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Drawer rows are plain Strings; any other item type makes this cast throw.
            items.add((String) drawer.getAdapter().getItem(i));
        }
        return items;
    }

    /** Taps drawer item i and gives back the screen it started, with its request code (-1: none). */
    static ShadowActivity.IntentForResult open(MainActivity main, int i, Class<?> screen, int requestCode) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Clicks row i with its own view and id i, as a tap would.
        drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
        // Takes the next started activity off the queue, so each call checks a new one.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /** The framework's order: the main screen pauses for the other, gets its result, resumes. */
    static void comeBack(MainActivity main, ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        shadowOf(main).receiveResult(started.intent, resultCode, data);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // Host.advance(5000) after resume lets work started on resuming run.
        Host.advance(5000);
    }

    @Test
    public void driversOfTheChosenTypeArePolledUntilTheScreenIsLeft() throws Exception {
        MainActivity main = start();
        // These driver ids are expected only under Estate; the default Car view shows none of
        // them.
        List<Integer> estates = Arrays.asList(15, 16, 21);
        assertFalse(main.driverMarkers.isEmpty());
        assertTrue(main.driverMarkers.keySet().stream().noneMatch(estates::contains));
        assertTrue(text(main.textView_pickupTime).matches("\\d+ Min"));

        JSONObject before = main.lastGetNearestDriversPayloadJsonObject;
        // After Host.advance(10000), a new payload object has replaced the old one, so the
        // nearest-drivers poll has run again.
        Host.advance(10000);
        assertNotSame(before, main.lastGetNearestDriversPayloadJsonObject);

        int tiles = 0;
        // Counts only visible tiles in the vehicle strip.
        for (int i = 0; i < main.linearLayout_horizontalScrollViewInside.getChildCount(); i++) {
            tiles += main.linearLayout_horizontalScrollViewInside.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(2, tiles); // Car and Estate
        main.linearLayout_estate.performClick();
        assertTrue(estates.containsAll(main.driverMarkers.keySet()));
        assertFalse(main.driverMarkers.isEmpty());

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // After the pause, the payload object is unchanged over 30000 and the markers are cleared,
        // so polling has stopped.
        before = main.lastGetNearestDriversPayloadJsonObject;
        Host.advance(30000);
        assertSame(before, main.lastGetNearestDriversPayloadJsonObject);
        assertTrue(main.driverMarkers.isEmpty());
    }

    @Test
    public void thePickupFollowsTheMapAndTheGoToIconsMoveTheCameraBack() {
        MainActivity main = start();
        // An upward drag of 120 px moves the pickup to the place now under the map centre.
        drag(main, 0, -120);
        assertTrue(text(main.textView_pickupLocationAddress), text(main.textView_pickupLocationAddress).contains("Avenida Juarez"));
        assertEquals("Guadalajara, 44100", text(main.textView_pickupLocationPostCode));
        LatLng pickup = camera(main);
        assertEquals(pickup, main.pickupLocationLatLng);

        // After this icon, the drag edits the drop-off instead of the pickup.
        main.imageView_goToDropoffAddress.performClick();
        drag(main, -400, 0);
        assertTrue(text(main.textView_dropoffLocationAddress), text(main.textView_dropoffLocationAddress).contains("Calzada Independencia Sur"));
        LatLng dropoff = camera(main);
        assertEquals(dropoff, main.dropoffLocationLatLng);

        main.imageView_goToPickupAddress.performClick();
        Host.run();
        assertEquals(pickup, camera(main));
        main.imageView_goToDropoffAddress.performClick();
        Host.run();
        assertEquals(dropoff, camera(main));
    }

    @Test
    public void draggingTheMapHidesThePanelsUntilTheFingerLifts() {
        MainActivity main = start();
        touch(main, MotionEvent.ACTION_DOWN, 0, 0);
        touch(main, MotionEvent.ACTION_MOVE, 0, 50);
        Host.advance(1000);
        // Mid-drag, the toolbar has slid up by its own height, the strip down by its own height,
        // and the lozenge has shrunk to zero width.
        assertEquals(-main.toolbar.getHeight(), main.toolbar.getTranslationY(), 0.5);
        assertEquals(main.horizontalScrollView_mainHSV.getHeight(), main.horizontalScrollView_mainHSV.getTranslationY(), 0.5);
        assertEquals(0, main.relativeLayout_fullLosenge.getScaleX(), 0.01);

        touch(main, MotionEvent.ACTION_UP, 0, 50);
        Host.advance(1000);
        assertEquals(0, main.toolbar.getTranslationY(), 0.5);
        assertEquals(0, main.horizontalScrollView_mainHSV.getTranslationY(), 0.5);
        assertEquals(1, main.relativeLayout_fullLosenge.getScaleX(), 0.01);
    }

    @Test
    public void pickupAndDropOffBySearchOrFreeDrive() throws Exception {
        MainActivity main = start();
        search(main, main.linearLayout_generalPickupView, "Hidalgo 500 Guadalajara");
        assertTrue(text(main.textView_pickupLocationAddress), text(main.textView_pickupLocationAddress).startsWith("Avenida Hidalgo 500"));
        assertEquals(main.pickupLocationLatLng, camera(main));

        search(main, main.linearLayout_generalDropoffView, "Independencia 200 Tlaquepaque");
        assertTrue(text(main.textView_dropoffLocationAddress), text(main.textView_dropoffLocationAddress).startsWith("Avenida Independencia 200"));
        assertEquals(main.dropoffLocationLatLng, camera(main));

        // Opening the drop-off search a third time shows the free-drive button.
        View freeDrive = openSearch(main, main.linearLayout_generalDropoffView).getView().findViewById(R.id.button_findAddressFreeDrive);
        assertEquals(View.VISIBLE, freeDrive.getVisibility());
        freeDrive.performClick();
        Host.run();
        assertEquals("FREE DRIVE", text(main.textView_dropoffLocationAddress));
        // Free drive clears the drop-off coordinates and sends the camera back to the pickup.
        assertEquals(null, main.dropoffLocationLatLng);
        assertEquals(main.pickupLocationLatLng, camera(main));
    }

    @Test
    public void theDropOffIsClearedBySwipeAndDelete() throws Exception {
        MainActivity main = start();
        search(main, main.linearLayout_generalDropoffView, "Vallarta 2000");
        View row = main.linearLayout_generalDropoffView;
        // A leftward swipe from 200 to 50 reveals the delete button, and the opposite swipe hides
        // it.
        swipe(row, 200, 50);
        assertEquals(View.VISIBLE, main.button_deleteDropoffLocation.getVisibility());
        swipe(row, 50, 200);
        assertEquals(View.GONE, main.button_deleteDropoffLocation.getVisibility());
        swipe(row, 200, 50);
        main.button_deleteDropoffLocation.performClick();
        Host.run();

        assertEquals(main.getString(R.string.emptyDropoffAddress), text(main.textView_dropoffLocationAddress));
        assertEquals(null, main.dropoffLocationLatLng);
        assertEquals(View.GONE, main.button_deleteDropoffLocation.getVisibility());
        assertEquals(main.pickupLocationLatLng, camera(main));
    }

    @Test
    public void theNoInternetBannerShowsWhileTheNetworkIsDown() {
        MainActivity main = start();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        assertEquals(View.GONE, main.textView_noInternetConnection.getVisibility());
        // A null active network is how the test makes the network down.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Host.advance(5000);
        assertEquals(View.VISIBLE, main.textView_noInternetConnection.getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        Host.advance(5000);
        assertEquals(View.GONE, main.textView_noInternetConnection.getVisibility());

        // A closed screen checks no more.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Host.advance(5000);
        assertEquals(View.GONE, main.textView_noInternetConnection.getVisibility());
    }

    @Test
    public void refusedLocationTellsWhyAndLeavesTheMapWithoutPositionUntilGranted() {
        // Launched without placeDevice; the location permission is requested with code 1.
        MainActivity main = StartTest.launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(asked.requestedPermissions));

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // The denial is delivered between pause and resume, as the framework does.
        main.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        Host.advance(5000);
        assertEquals(main.getString(R.string.location_permission_denied), ShadowToast.getTextOfLatestToast());
        // No progress dialog is left showing after the denial.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        assertFalse(main.isFinishing());
        assertFalse(map(main).isMyLocationEnabled());
        // Without a position, the pickup address stays empty and no drivers are shown.
        assertEquals("", text(main.textView_pickupLocationAddress));
        assertTrue(main.driverMarkers.isEmpty());

        // Placing the device and granting later fills in the address and the drivers.
        StartTest.placeDevice(20.6767, -103.3475);
        main.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.advance(5000);
        assertTrue(map(main).isMyLocationEnabled());
        assertEquals("100, Avenida Alcalde", text(main.textView_pickupLocationAddress));
        assertFalse(main.driverMarkers.isEmpty());
    }

    @Test
    public void locationOffOpensItsSettingsAndDecliningAsksForGps() {
        StartTest.placeDevice(20.6767, -103.3475);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is turned off before launch, so the screen opens the location settings at once.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = StartTest.launch();

        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // Coming back from the settings with RESULT_CANCELED is what brings the GPS prompt.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Please, enable GPS!", ShadowToast.getTextOfLatestToast());
    }
}
