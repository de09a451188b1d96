/*
 * Sends order pushes into the app as broadcasts and follows what the main screen does with them. A
 * tapped notification's intent, handed to onNewIntent, opens the order screen, and an EXIT intent
 * hands over to DispatchActivity. A Complete push that arrives while the main screen is stopped
 * brings up the arrival dialog on resume, and rating there is stored on the server. Login, booking
 * and the last-order lookup come from OrderActivityTest.
 */
package com.galsalin.passengerapp.activities;

import static com.galsalin.passengerapp.activities.OrderActivityTest.FROM;
import static com.galsalin.passengerapp.activities.OrderActivityTest.TO;
import static com.galsalin.passengerapp.activities.OrderActivityTest.book;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galsalin.passengerapp.Host;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.utils.Utils;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Pushes about orders, delivered as the host delivers them, and what the main screen does with them. */
@RunWith(RobolectricTestRunner.class)
public class OrderPushTest {

    /** Delivers a push to the app as the host does and gives back the intent its notification opens on a tap. */
    static Intent push(String orderId, String state, String price) {
        Application app = RuntimeEnvironment.getApplication();
        // Sent with the GCM receive action, carrying the message text plus the order's id, state
        // and price as extras.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Order " + orderId + ": " + state)
                .putExtra("OrderId", orderId).putExtra("State", state).putExtra("Price", price));
        Host.run();
        // Reads index 0 of all posted notifications (with none, get throws
        // IndexOutOfBoundsException); the saved intent is what its PendingIntent would start on a
        // tap.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @After
    public void logOut() {
        Utils.setClientId(null);
    }

    @Test
    public void aPushOpensItsOrderAndAnExitHandsOverToDispatch() throws JSONException {
        StartTest.placeDevice(20.6767, -103.3475);
        OrderActivityTest.logIn();
        String id = book(FROM, TO);
        MainActivity main = StartTest.launch();

        // An Allocated push with no price; its tap intent goes straight to onNewIntent, as if the
        // main screen were already open.
        main.onNewIntent(push(id, "Allocated", null));
        Host.run();
        Intent order = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(id, order.getStringExtra("orderId"));

        // The EXIT extra makes the main screen start DispatchActivity and finish; the dispatch
        // screen built from that intent must stay open.
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("EXIT", true));
        Intent dispatch = shadowOf(main).getNextStartedActivity();
        assertEquals(DispatchActivity.class.getName(), dispatch.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(Robolectric.buildActivity(DispatchActivity.class, dispatch).setup().get().isFinishing());
    }

    @Test
    public void aJourneyEndedWhileAwayShowsTheArrivalDialogWhoseCompleteRates() throws JSONException {
        StartTest.placeDevice(20.6767, -103.3475);
        OrderActivityTest.logIn();
        // Here the booking goes through the main screen itself: a quote, then Book now, which
        // starts the order screen whose intent carries the order id.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Host.advance(5000);
        main.findViewById(R.id.imageButton_checkOrderAvailability).performClick();
        Host.run();
        main.findViewById(R.id.button_mainBookNow).performClick();
        Host.run();
        Intent order = shadowOf(main).getNextStartedActivity();
        // The main screen is stopped, and fifteen minutes pass, before the Complete push arrives.
        controller.pause().stop();

        Host.advance(15 * 60000);
        push(order.getStringExtra("orderId"), "Complete", "50.00");
        // Restarting up to resume brings up the arrival dialog, found by its fragment tag, showing
        // the pushed price as $50.00.
        controller.restart().start().resume();
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("arrival_info_dialog");
        assertEquals("$50.00", ((TextView) dialog.getDialog().findViewById(R.id.textView_arrivalInfoFinalFareValue)).getText().toString());
        ((RatingBar) dialog.getDialog().findViewById(R.id.ratingBar)).setRating(5);
        // Complete sends the 5-star rating; the server's latest order then reports "5" and the
        // main screen stays open.
        dialog.getDialog().findViewById(R.id.button_arrivalInfoComplete).performClick();
        Host.run();

        assertEquals("5", OrderActivityTest.lastOrder().getString("Rating"));
        assertFalse(main.isFinishing());
    }
}
