package com.galsalin.passengerapp.activities;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.braintreepayments.cardform.view.CardForm;
import com.galsalin.passengerapp.Host;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.fragments.CardPaymentFragment;
import com.galsalin.passengerapp.services.AddStripeCardService;
import com.galsalin.passengerapp.utils.Utils;
import com.stripe.Stripe;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The payment jobs against the replacement server: the cards screen (list, add through Stripe, make
 * a card the default, delete one, choose cash or account) and the card payment dialog. Stripe
 * itself is offline here and refuses, to the app and to the backend alike; this test answers as
 * Stripe from a server of its own: to the backend (-Dstub.stripe) for the tokens it minted, and to
 * the app once answerStripe() is called.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /** The expiry of every card entered here: December next year. */
    private static final int YEAR = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.YEAR) + 1;
    private static final String VISA = "**** 4242 12 / " + YEAR, MASTERCARD = "**** 4444 12 / " + YEAR;
    private static final String VISA_NUMBER = "4242424242424242", MASTERCARD_NUMBER = "5555555555554444";
    /** The tokens this test's Stripe minted: id to the token as Stripe answers it. */
    private static final Map<String, String> MINTED = new ConcurrentHashMap<>();
    private HttpsServer stripe;

    @Before
    public void setUp() throws Exception {
        // Stripe's AsyncTask runs where it is started, so Host.run sees its answer.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StartTest.placeDevice(20.6767, -103.3475);
        startStripe();
    }

    @After
    public void tearDown() {
        Utils.setClientId(null);
        Utils.defaultPaymentMethod = "Cash";
        Stripe.overrideApiBase(Stripe.LIVE_API_BASE);
        System.clearProperty("stub.stripe");
        stripe.stop(0);
    }

    @Test
    public void cardsScreenListsCardsThenCashThenAccount() throws Exception {
        restoreSession(passenger("@plaza.example", VISA_NUMBER, MASTERCARD_NUMBER), true);
        MainActivity main = StartTest.launch();
        BraintreeActivity cards = open(BraintreeActivity.class, cardsFromDrawer(main));

        assertEquals(List.of(VISA, MASTERCARD, "Cash default", "Account"), rows(cards));
        assertEquals(R.drawable.if_mastercard, shadowOf(((ImageView) row(cards, 1).findViewById(R.id.imageView_cardIcon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aRowReusedWhileScrollingShowsItsOwnPaymentMethod() throws Exception {
        passenger("@example.com");
        Host.startService(AddStripeCardService.class, "token", mint(MASTERCARD_NUMBER, 1, YEAR - 3));
        Host.startService(AddStripeCardService.class, "token", mint(VISA_NUMBER, 12, YEAR));
        BraintreeActivity cards = open(BraintreeActivity.class, new Intent(RuntimeEnvironment.getApplication(), BraintreeActivity.class)
                .putExtra("isActivityOpenedFromNavigationMenu", true));
        assertEquals(List.of("**** 4444 [Expired] 1 / " + (YEAR - 3), VISA, "Cash default"), rows(cards));

        // One row's views show Cash, then the expired card, then the valid one, as a list reuses them.
        RecyclerView list = cards.findViewById(R.id.recyclerView_cardList);
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        TextView number = holder.itemView.findViewById(R.id.textView_cardNumber), expiry = holder.itemView.findViewById(R.id.textView_expiration);
        list.getAdapter().bindViewHolder(holder, 2);
        list.getAdapter().bindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, expiry.getVisibility());
        list.getAdapter().bindViewHolder(holder, 1);
        assertEquals(Color.BLACK, number.getCurrentTextColor());
        assertEquals(((TextView) row(cards, 1).findViewById(R.id.textView_expiration)).getCurrentTextColor(), expiry.getCurrentTextColor());
    }

    @Test
    public void addedCardGoesThroughStripeAndBecomesTheDefault() throws Exception {
        passenger("@example.com");
        BraintreeActivity cards = open(BraintreeActivity.class, new Intent(RuntimeEnvironment.getApplication(), BraintreeActivity.class)
                .putExtra("isActivityOpenedFromNavigationMenu", true));
        enterCard(cards, "4242424242424241");
        assertEquals("Please, insert correct card details...", ShadowToast.getTextOfLatestToast());
        // Offline, Stripe refuses the card: the dialog closes and the error shows.
        enterCard(cards, "4242424242424242");
        assertFalse(cards.dlg.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        assertEquals(List.of("Cash default"), rows(cards));

        answerStripe();
        enterCard(cards, "4242424242424242");
        assertFalse(cards.dlg.isShowing());
        assertEquals(List.of(VISA + " default", "Cash"), rows(cards));
        // A reply that is no answer of the backend (a gateway's error page) changes nothing and says so.
        Bundle page = new Bundle();
        page.putString("result", "<html><body><h1>502 Bad Gateway</h1></body></html>");
        cards.addStripeCardResultReceiver.send(0, page);
        Host.run();
        assertEquals("Sorry, the card could not be added.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(VISA + " default", "Cash"), rows(cards));
    }

    @Test
    public void tapMakesACardTheDefaultAndLongPressDeletesOne() throws Exception {
        restoreSession(passenger("@example.com", VISA_NUMBER, MASTERCARD_NUMBER, "378282246310005"), false);
        BraintreeActivity cards = open(BraintreeActivity.class, cardsFromDrawer(StartTest.launch()));

        row(cards, 0).performClick();
        Host.run();
        assertEquals(List.of(VISA + " default", MASTERCARD, "**** 0005 12 / " + YEAR, "Cash"), rows(cards));
        // A tap on a row awaiting deletion only leaves delete mode.
        row(cards, 1).performLongClick();
        Host.run();
        row(cards, 1).performClick();
        Host.run();
        assertEquals(List.of(VISA + " default", MASTERCARD, "**** 0005 12 / " + YEAR, "Cash"), rows(cards));
        // Deleting the default card makes the server's next card the default.
        row(cards, 0).performLongClick();
        Host.run();
        row(cards, 0).findViewById(R.id.imageView_deleteCard).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run();
        assertEquals(List.of(MASTERCARD + " default", "**** 0005 12 / " + YEAR, "Cash"), rows(cards));
    }

    @Test
    public void chosenAccountOrCashIsShownAndCarriedByTheBooking() throws Exception {
        passenger("@plaza.example");
        MainActivity main = quote();
        assertEquals(List.of("Cash default", "Account"), choose(main, 1));
        assertEquals("Account", main.textView_paymentMethodText.getText().toString());
        choose(main, 0);
        assertEquals("Cash", main.textView_paymentMethodText.getText().toString());
        choose(main, 1);
        // The account, active in the next quote as well, stays the payment.
        main.linearLayout_mainBookCancel.performClick();
        Host.advance(5000);
        main.imageButton_checkOrderAvailability.performClick();
        Host.run();
        assertEquals("Account", main.textView_paymentMethodText.getText().toString());
        main.button_mainBookNow.performClick();
        Host.run();
        assertEquals("Account", OrderActivityTest.lastOrder().getString("PaymentType"));
    }

    /** Taps the main screen's payment row, then row i of the cards screen it opens, which returns; gives the rows it listed. */
    static List<String> choose(MainActivity main, int i) {
        main.linearLayout_paymentMethod.performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        BraintreeActivity cards = open(BraintreeActivity.class, request);
        List<String> rows = rows(cards);
        row(cards, i).performClick();
        assertTrue(cards.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());
        return rows;
    }

    @Test
    public void cardPaymentDialogAddsAndHandsTheChosenCardToTheBooking() throws Exception {
        passenger("@example.com", VISA_NUMBER);
        Utils.defaultPaymentMethod = "Stripe";
        MainActivity main = quote();
        assertEquals("**** 4242", main.textView_paymentMethodText.getText().toString());
        CardPaymentFragment.newInstance(main).show(main.getFragmentManager(), "card");
        Host.run();
        View dialog = main.getFragmentManager().findFragmentByTag("card").getView();
        assertEquals(List.of("**** **** **** " + VISA.substring(5)), rows(dialog));

        enterCard(dialog, "5555555555554440");
        assertEquals("Please, insert correct card details...", ShadowToast.getTextOfLatestToast());
        // Offline, Stripe refuses: the progress dialog closes and the error shows.
        enterCard(dialog, "5555555555554444");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        answerStripe();
        enterCard(dialog, "5555555555554444");
        assertEquals(2, rows(dialog).size());

        // Picking another card moves the tint to it.
        row(dialog, 0).performClick();
        Host.run();
        row(dialog, 1).performClick();
        Host.run();
        assertFalse(row(dialog, 0).getBackground() instanceof ColorDrawable);
        dialog.findViewById(R.id.button_selectCard).performClick();
        Intent booking = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals("Stripe", booking.getStringExtra("paymentMethod"));
        assertTrue(booking.getStringExtra("paymentReference").startsWith("card_"));
        Host.run();
        assertEquals(OrderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Registers a passenger with an e-mail at the given domain, logs it in on this device and adds
     * the cards of the given numbers through tokens this test's Stripe mints (the last one is the
     * default); gives its client id.
     */
    static String passenger(String domain, String... numbers) throws JSONException {
        String id = AccountTest.register("pay" + System.nanoTime() + domain, "+523311112222");
        Utils.setClientId(id);
        Utils.defaultPaymentMethod = "Cash";
        Utils.defaultPaymentCard = null;
        Utils.isAccountUser = false;
        for (String number : numbers) {
            Host.startService(AddStripeCardService.class, "token", mint(number, 12, YEAR));
        }
        return id;
    }

    /** Leaves the session as LoginActivity stores it, for MainActivity to restore. */
    static void restoreSession(String id, boolean accountUser) {
        Utils.setClientId(null);
        AccountTest.creds().edit().putString("clientId", id).putBoolean("isAccountUser", accountUser).commit();
    }

    /** The main screen after a quote for a pickup here, with no drop-off. */
    static MainActivity quote() {
        MainActivity main = StartTest.launch();
        main.imageButton_checkOrderAvailability.performClick();
        Host.run();
        return main;
    }

    /** Picks the drawer's payment item; gives the intent the main screen starts, which keeps the screen open on a pick. */
    static Intent cardsFromDrawer(MainActivity main) {
        Intent cards = MainScreenTest.open(main, 1, BraintreeActivity.class, 77).intent;
        assertTrue(cards.getBooleanExtra("isActivityOpenedFromNavigationMenu", false));
        return cards;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Host.run();
        return activity;
    }

    /** Opens the card form of a screen (an activity or a dialog's view), types a card and adds it. */
    static void enterCard(Object screen, String number) {
        View root = root(screen);
        root.findViewById(R.id.button_addNewCard).performClick();
        CardForm form = root.findViewById(R.id.cardForm_addCardForm);
        form.getCardEditText().setText(number);
        form.getExpirationDateEditText().setText("12" + YEAR % 100);
        form.getCvvEditText().setText("123");
        root.findViewById(R.id.button_addCard).performClick();
        Host.run();
    }

    /**
     * Starts this test's Stripe, at a name the build's key pair covers: POST /v1/tokens mints a
     * token for the card typed, GET /v1/tokens/ID answers a minted one. The backend asks it from now on.
     */
    void startStripe() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        stripe = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("passenger-api.example"), 0), 0);
        stripe.setHttpsConfigurator(new HttpsConfigurator(tls));
        stripe.createContext("/v1/tokens", exchange -> {
            String token;
            if (exchange.getRequestMethod().equals("POST")) {
                String form = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), UTF_8), UTF_8);
                token = MINTED.get(mint(field(form, "number"), Integer.parseInt(field(form, "exp_month")), Integer.parseInt(field(form, "exp_year"))));
            } else {
                token = MINTED.get(exchange.getRequestURI().getPath().replaceFirst("/v1/tokens/", ""));
            }
            byte[] body = (token == null ? "{\"error\":{\"message\":\"No such token\"}}" : token).getBytes(UTF_8);
            exchange.sendResponseHeaders(token == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        stripe.start();
        System.setProperty("stub.stripe", base());
    }

    /** From now on the app's Stripe reaches this test's Stripe, which accepts every card. */
    void answerStripe() {
        Stripe.overrideApiBase(base());
    }

    private String base() {
        return "https://passenger-api.example:" + stripe.getAddress().getPort();
    }

    private static String field(String form, String name) {
        return form.replaceAll("(?s).*card\\[" + name + "\\]=(\\d+).*", "$1");
    }

    /** Mints a token for a card as Stripe does (a two-digit year is this century's); gives its id. */
    static String mint(String number, int month, int year) {
        String id = "tok_" + Long.toHexString(System.nanoTime());
        String brand = number.startsWith("4") ? "Visa" : number.startsWith("3") ? "American Express" : "MasterCard";
        MINTED.put(id, "{\"id\":\"" + id + "\",\"livemode\":false,\"used\":false,\"created\":" + System.currentTimeMillis() / 1000
                + ",\"card\":{\"object\":\"card\",\"brand\":\"" + brand + "\",\"last4\":\"" + number.substring(number.length() - 4)
                + "\",\"exp_month\":" + month + ",\"exp_year\":" + (year % 100 + 2000) + "}}");
        return id;
    }

    static View root(Object screen) {
        return screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView() : (View) screen;
    }

    static View row(Object screen, int i) {
        return ((RecyclerView) root(screen).findViewById(R.id.recyclerView_cardList)).findViewHolderForAdapterPosition(i).itemView;
    }

    /** The listed payment methods as the passenger reads them: number, expiry when shown, "default" when ticked. */
    static List<String> rows(Object screen) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) root(screen).findViewById(R.id.recyclerView_cardList)).getAdapter().getItemCount(); i++) {
            View row = row(screen, i);
            TextView expiry = row.findViewById(R.id.textView_expiration);
            View tick = row.findViewById(R.id.imageView_defaultPaymentMethod);
            rows.add(((TextView) row.findViewById(R.id.textView_cardNumber)).getText()
                    + (expiry.getVisibility() == View.VISIBLE ? " " + expiry.getText() : "")
                    + (tick.getVisibility() == View.VISIBLE ? " default" : ""));
        }
        return rows;
    }

    @Test
    public void aDefaultCardNotLoadedYetLeavesThePaymentRowAsItWas() throws Exception {
        passenger("@example.com");
        MainActivity main = quote();
        Utils.defaultPaymentMethod = "Stripe";
        main.linearLayout_paymentMethod.performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertEquals("Cash", main.textView_paymentMethodText.getText().toString());
    }
}
