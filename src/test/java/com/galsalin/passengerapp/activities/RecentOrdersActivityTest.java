/*
 * Tests RecentOrdersActivity, reached from the main screen's drawer, by booking real orders
 * through OrderActivityTest and reading the rows of its three lists. The static helpers open the
 * screen, format a row as text, and tap a row; the test then feeds the pick back to MainActivity,
 * which starts OrderActivity. Host.advance moves the clock so that a booked order can complete and
 * tab switches can settle. The client id in Utils is static, so it is cleared after each test.
 */
package com.galsalin.passengerapp.activities;

import static com.galsalin.passengerapp.activities.OrderActivityTest.FROM;
import static com.galsalin.passengerapp.activities.OrderActivityTest.TO;
import static com.galsalin.passengerapp.activities.OrderActivityTest.book;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galsalin.passengerapp.Host;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.utils.Utils;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Recent orders, opened from the main screen's drawer, and what the main screen does with the one picked. */
@RunWith(RobolectricTestRunner.class)
public class RecentOrdersActivityTest {

    /** Opens recent orders from the drawer of the main screen and shows the tab of the given button. */
    static RecentOrdersActivity recentOrders(MainActivity main, int tab) {
        // Drawer entry 2 must start this screen for result with request code 7; the screen is
        // built from that same intent, so its getIntent later matches the request.
        RecentOrdersActivity recent = Robolectric.buildActivity(RecentOrdersActivity.class,
                MainScreenTest.open(main, 2, RecentOrdersActivity.class, 7).intent).setup().get();
        Host.run();
        recent.findViewById(tab).performClick();
        // 100 ms lets the tab switch show its list before rows are read.
        Host.advance(100);
        return recent;
    }

    /** Row i of a list as the passenger reads it: "id state pickup price". */
    static String row(RecentOrdersActivity recent, int list, int i) {
        // getChildAt counts only the rows the RecyclerView has laid out, so i indexes the visible
        // rows.
        View row = ((RecyclerView) recent.findViewById(list)).getChildAt(i);
        return text(row, R.id.textView_recentOrdersItemOrderId) + " " + text(row, R.id.textView_recentOrdersItemState) + " "
                + text(row, R.id.textView_recentOrdersItemDateTime) + " " + text(row, R.id.textView_recentOrdersItemTotalPrice);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps row i of a list and hands the pick back to the main screen, which opens the order. */
    static OrderActivity open(MainActivity main, RecentOrdersActivity recent, int list, int i) {
        ((RecyclerView) recent.findViewById(list)).getChildAt(i).performClick();
        // The tap sets the result on the recent-orders screen; it is passed to the main screen
        // under the intent that started it.
        shadowOf(main).receiveResult(recent.getIntent(), shadowOf(recent).getResultCode(), shadowOf(recent).getResultIntent());
        return Robolectric.buildActivity(OrderActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Utils keeps the client id statically, so the next test would otherwise start logged in.
     */
    @After
    public void logOut() {
        Utils.setClientId(null);
    }

    @Test
    public void listsOrdersInThreeTabsAndOpensTheOneTapped() throws JSONException {
        StartTest.placeDevice(20.6767, -103.3475);
        OrderActivityTest.logIn();
        String done = book(FROM, TO);
        // Fifteen minutes let the first order reach Completed before the second one is booked.
        Host.advance(15 * 60000);
        String now = book(FROM, TO);
        // 86400000 ms is 24 hours, so the third order is set for the same time tomorrow.
        Date tomorrow = new Date(System.currentTimeMillis() + 86400000L);
        // The booking gets the time in UTC as "yyyy-MM-dd HH:mm:ss", but the future row shows it
        // in the local zone as "MMM dd, yyyy  hh:mm a", with two spaces before the hour.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String later = book(FROM, TO, utc.format(tomorrow));
        MainActivity main = StartTest.launch();

        RecentOrdersActivity recent = recentOrders(main, R.id.button_ordersHistory);
        // Regex: the first history row is the first booking, Completed, at $50.00; the $ and the
        // dot are escaped.
        assertTrue(row(recent, R.id.recyclerView_recentOrderListHistory, 0).matches(done + " Completed Pickup: .* \\$50\\.00"));
        recent.findViewById(R.id.button_ordersFuture).performClick();
        Host.advance(100);
        assertEquals(later + " Advanced Pickup: " + new SimpleDateFormat("MMM dd, yyyy  hh:mm a").format(tomorrow) + " $50.00",
                row(recent, R.id.recyclerView_recentOrderListFuture, 0));
        recent.findViewById(R.id.button_ordersInProgress).performClick();
        Host.advance(100);
        // startsWith, because the pickup time of the order booked just now is not fixed.
        assertTrue(row(recent, R.id.recyclerView_recentOrderListInProgress, 0).startsWith(now + " Allocated Pickup: "));

        OrderActivity order = open(main, recent, R.id.recyclerView_recentOrderListInProgress, 0);
        assertEquals(now, order.currentItem.getOrderId());
    }

    @Test
    public void closingWhileLoadingTakesTheProgressDialogAlong() {
        // Built with no intent and no Host.run, so the loading dialog is still up.
        ActivityController<RecentOrdersActivity> loading = Robolectric.buildActivity(RecentOrdersActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Destroying the screen must dismiss the dialog along with it.
        loading.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rebookSetsTheOrdersPickupAndDropOffOnTheMainScreen() throws JSONException {
        StartTest.placeDevice(20.6767, -103.3475);
        OrderActivityTest.logIn();
        // The pickup is given as "lat,lng" text; the main screen must later turn it back into
        // LatLng(20.67, -103.36).
        book("20.6700,-103.3600", TO);
        Host.advance(15 * 60000);
        MainActivity main = StartTest.launch();
        OrderActivity order = open(main, recentOrders(main, R.id.button_ordersHistory), R.id.recyclerView_recentOrderListHistory, 0);
        // Three seconds let the order screen load the order before rebook is tapped.
        Host.advance(3000);

        order.linearLayout_rebookOrder.performClick();
        // The order screen's result is fed back under the intent it was started with.
        shadowOf(main).receiveResult(order.getIntent(), shadowOf(order).getResultCode(), shadowOf(order).getResultIntent());
        Host.run();
        assertEquals(new LatLng(20.67, -103.36), main.pickupLocationLatLng);
        assertEquals(new LatLng(20.6848, -103.3478), main.dropoffLocationLatLng);
        assertEquals("1300, Avenida Juarez / 837, Avenida Alcalde", MainScreenTest.text(main.textView_pickupLocationAddress) + " / " + MainScreenTest.text(main.textView_dropoffLocationAddress));
    }
}
