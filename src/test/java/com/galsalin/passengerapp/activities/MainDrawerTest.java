package com.galsalin.passengerapp.activities;

import static com.galsalin.passengerapp.activities.MainScreenTest.camera;
import static com.galsalin.passengerapp.activities.MainScreenTest.start;
import static com.galsalin.passengerapp.activities.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.galsalin.passengerapp.Host;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.utils.Utils;
import com.google.android.gms.maps.model.LatLng;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen's drawer: each item opens its screen, and what those screens hand back. */
@RunWith(RobolectricTestRunner.class)
public class MainDrawerTest {

    @Before
    public void reset() {
        new MainScreenTest().reset();
    }

    static List<String> items(MainActivity main) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            items.add((String) drawer.getAdapter().getItem(i));
        }
        return items;
    }

    /** Taps drawer item i and gives back the screen it started, with its request code (-1: none). */
    static IntentForResult open(MainActivity main, int i, Class<?> screen, int requestCode) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /** The framework's order: the main screen pauses for the other, gets its result, resumes. */
    static void comeBack(MainActivity main, IntentForResult started, int resultCode, Intent data) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        shadowOf(main).receiveResult(started.intent, resultCode, data);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        Host.advance(5000);
    }

    @Test
    public void loggedOutTheDrawerOffersLoginAndContactAndTheLoginComesBack() throws Exception {
        MainActivity main = start();
        assertEquals(Arrays.asList("Log in", "Contact us"), items(main));
        open(main, 1, ContactUsActivity.class, -1);
        IntentForResult login = open(main, 0, LoginActivity.class, 888);

        Utils.setClientId(MainBookingTest.login());
        comeBack(main, login, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("Profile", "Payment methods", "Recent orders", "Contact us", "Share"), items(main));
        assertEquals("Cash", text(main.textView_paymentMethodText));
    }

    @Test
    public void loggedInEachItemOpensItsScreenAndOrdersRebookingAndLogoutComeBack() throws Exception {
        MainBookingTest.loggedIn();
        MainActivity main = start();
        open(main, 3, ContactUsActivity.class, -1);
        open(main, 4, ShareActivity.class, -1);
        assertTrue(open(main, 1, BraintreeActivity.class, 77).intent.getBooleanExtra("isActivityOpenedFromNavigationMenu", false));

        comeBack(main, open(main, 2, RecentOrdersActivity.class, 7), Activity.RESULT_OK,
                new Intent().putExtra("orderId", "5001").putExtra("orderState", "Complete"));
        IntentForResult order = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(OrderActivity.class.getName(), order.intent.getComponent().getClassName());
        assertEquals("5001", order.intent.getStringExtra("orderId"));

        LatLng from = new LatLng(20.6781, -103.3500), to = new LatLng(20.6405, -103.3075);
        comeBack(main, order, Activity.RESULT_OK, new Intent().putExtra("fromLat", from.latitude)
                .putExtra("fromLng", from.longitude).putExtra("toLat", to.latitude).putExtra("toLng", to.longitude));
        assertTrue(text(main.textView_pickupLocationAddress), text(main.textView_pickupLocationAddress).contains("Avenida Hidalgo"));
        assertTrue(text(main.textView_dropoffLocationAddress), text(main.textView_dropoffLocationAddress).contains("Avenida Independencia"));
        assertEquals(from, camera(main));

        IntentForResult profile = open(main, 0, ProfileActivity.class, 999);
        ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class, profile.intent).setup().get();
        screen.findViewById(R.id.button_profileLogout).performClick();
        Host.run();
        assertTrue(screen.isFinishing());
        comeBack(main, profile, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(Arrays.asList("Log in", "Contact us"), items(main));
        assertEquals(main.getString(R.string.emptyDropoffAddress), text(main.textView_dropoffLocationAddress));
    }
}
