package com.galsalin.passengerapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.galsalin.passengerapp.utils.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import stubs.server.ReplacementServer;

/**
 * The host's part that Robolectric records but leaves undone, shared by the tests
 * and the start: it runs the services the app starts, fires the app's alarms as they fall due and
 * idles the main looper, until nothing is left, with the replacement server of stubs/server
 * started; and it reads back what that server texted and e-mailed.
 *
 * <p>Time: the app sets its alarms from System.currentTimeMillis(), which Robolectric leaves at the
 * machine's clock. Host time is that clock plus what advance() has added; an alarm falls due at the
 * host time it was first seen at plus its delay. Moving host time on moves Robolectric's looper
 * clock and the replacement server's clock on by as much.
 */
public final class Host {
    /** How far host time is ahead of the machine's clock. */
    private static long ahead;
    /** The host time each alarm seen falls due at. */
    private static final Map<ShadowAlarmManager.ScheduledAlarm, Long> dueAt = new IdentityHashMap<>();

    private Host() {
    }

    /** Runs the started services, the alarms due by now and the main looper until nothing is left. */
    public static void run() {
        ReplacementServer.ensureStarted();
        long by = now(); // once: alarms that fall due while this runs wait for the next run or advance
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                runService(intent);
            } else if (!fireAlarm(by)) {
                return;
            }
        }
    }

    /** Moves host time on by ms, alarm by alarm, running what each one starts. */
    public static void advance(long ms) {
        run();
        long end = now() + ms;
        for (Long next = nextAlarm(); next != null && next <= end; next = nextAlarm()) {
            moveTo(next);
            run();
        }
        moveTo(end);
        run();
    }

    /**
     * Starts a service as its callers do, with a receiver and the given string extras (name, value,
     * ...), runs the host and gives back what the service sent to the receiver.
     */
    public static Bundle startService(Class<? extends Service> service, String... extras) {
        Receiver receiver = new Receiver();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, service).putExtra(Constants.RECEIVER, receiver);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.startService(intent);
        run();
        return receiver.data;
    }

    /** A service's "result" as the app's receivers read it: first and last quote and every backslash dropped. */
    public static JSONObject unwrap(Bundle data) throws JSONException {
        String result = data.getString("result").replaceFirst("\"", "");
        return new JSONObject(new StringBuilder(result).deleteCharAt(result.lastIndexOf('"')).toString().replace("\\", ""));
    }

    /** The texts the Clickatell replacement was given for a number, oldest first. */
    public static List<String> texts(String number) throws JSONException {
        return read("https://api.clickatell.com/sent?to=", number, "text");
    }

    /** The bodies of the e-mails the backend replacement sent to an address, oldest first. */
    public static List<String> mails(String address) throws JSONException {
        return read("https://passenger-api.example/outbox?to=", address, "body");
    }

    private static List<String> read(String url, String to, String field) throws JSONException {
        JSONArray items = new JSONArray(call("GET", url + URLEncoder.encode(to, StandardCharsets.UTF_8)));
        List<String> values = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            values.add(items.getJSONObject(i).getString(field));
        }
        return values;
    }

    private static void runService(Intent intent) {
        if (intent.getComponent() == null) {
            return; // another package's service (the Facebook SDK asks for Play services'), which this device lacks
        }
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis() + ahead;
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** The host time the next alarm falls due at, or null. */
    private static Long nextAlarm() {
        Long next = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            long due = dueAt.computeIfAbsent(alarm, a -> a.triggerAtTime + ahead);
            next = next == null ? due : Math.min(next, due);
        }
        return next;
    }

    /** Fires the first alarm due by the given host time; false when there is none. */
    private static boolean fireAlarm(long by) {
        Long next = nextAlarm();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (next != null && next <= by && dueAt.get(alarm).equals(next)) {
                dueAt.remove(alarm);
                alarms().fireAlarm(alarm);
                return true;
            }
        }
        return false;
    }

    private static void moveTo(long time) {
        long by = time - now();
        if (by > 0) {
            ahead += by;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(by));
            call("POST", "https://passenger-api.example/clock?advance=" + by);
        }
    }

    private static String call(String method, String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A caller's receiver: keeps what the service sent. */
    public static final class Receiver extends ResultReceiver {
        public Bundle data;

        public Receiver() {
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            data = resultData;
        }
    }
}
