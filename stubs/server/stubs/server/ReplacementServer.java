/* Replacement server (stubs/): stands in for the app's backend, Google's web services and Clickatell. */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Replacement server, standing in for the outside servers the app talks to (see README): one HTTPS
 * server on 127.0.0.1:443 that answers, by the Host header, as
 * <ul>
 * <li>passenger-api.example: the app's own backend, /api/... (Backend), and the operator's terms
 * of service page, /terms (stubs/server/terms.html);</li>
 * <li>maps.googleapis.com: Google's geocode, directions and place web services (Google);</li>
 * <li>api.clickatell.com: Clickatell's SMS gateway, /http/sendmsg, which keeps what it is given.</li>
 * </ul>
 * The code's URLs reach it through -Djdk.net.hosts.file=stubs/hosts, and its key pair
 * (-Dstub.keystore, default target/stub-keystore.jks, made by tools/build-android.sh) is trusted
 * through -Djavax.net.ssl.trustStore=target/truststore.jks. State lives in memory. Besides the
 * services, three routes serve tests and plain runs: GET https://api.clickatell.com/sent?to=NUMBER
 * and GET https://passenger-api.example/outbox?to=EMAIL read back the texts and e-mails sent, and
 * POST https://passenger-api.example/clock?advance=MS moves the server's clock on.
 *
 * <p>Time. Robolectric loads these classes in its sandbox but instruments only Android's own
 * (android.*, libcore and the like), so System.currentTimeMillis() here, as in the app's code, is
 * the machine's clock, in a test as in a plain run; it does not follow Robolectric's looper clock
 * (checked: idling the main looper for 10 minutes moves SystemClock.uptimeMillis() by 10 minutes
 * and System.currentTimeMillis() by a few milliseconds). So the server keeps its own clock, now():
 * the machine's time plus what POST /clock has added. Tests move it through the test helper
 * (Host.advance), together with the looper clock and the app's alarms; a plain run lets it follow
 * real time, so a driver reaches a pickup in a few minutes.
 *
 * <p>Run on its own (port 443 needs root or CAP_NET_BIND_SERVICE), from the project's root:
 * see README.
 */
public final class ReplacementServer {
    private static final AtomicLong ADVANCED = new AtomicLong();
    private static boolean started;

    private final Backend backend = new Backend();
    private final Google google;
    /** The operator's terms of service page, served at https://passenger-api.example/terms. */
    private final String terms;
    /** The texts sent through Clickatell: {id, to (digits), text}. */
    private final List<String[]> texts = new ArrayList<>();

    private ReplacementServer() throws IOException {
        google = new Google(Paths.get("stubs/server/gazetteer.csv"));
        terms = new String(Files.readAllBytes(Paths.get("stubs/server/terms.html")), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Replacement server on https://127.0.0.1:443 for passenger-api.example, maps.googleapis.com and api.clickatell.com");
    }

    /**
     * Starts the server once per JVM. When port 443 is already bound, the server is taken to be
     * running, started earlier in this JVM (another Robolectric sandbox loads this class anew) or
     * on its own.
     */
    public static synchronized void ensureStarted() {
        if (!started) {
            try {
                start();
            } catch (BindException e) {
                // Already served.
            } catch (Exception e) {
                throw new IllegalStateException("The replacement server did not start", e);
            }
            started = true;
        }
    }

    /** The server's clock: the machine's time plus what POST /clock has added. */
    static long now() {
        return System.currentTimeMillis() + ADVANCED.get();
    }

    private static void start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.jks"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        ReplacementServer replacement = new ReplacementServer();
        // Listens where stubs/hosts points the names it serves (127.0.0.1).
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("passenger-api.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", replacement::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new LinkedHashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (host.equals("passenger-api.example") && path.startsWith("/api/")) {
                reply = backend.answer(path.substring(4), query, body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject());
            } else if (host.equals("passenger-api.example") && path.equals("/terms")) {
                reply = new Reply(200, "text/html; charset=utf-8", terms);
            } else if (host.equals("passenger-api.example") && path.equals("/outbox")) {
                reply = Reply.json(backend.outbox(query.get("to")).toString());
            } else if (host.equals("passenger-api.example") && path.equals("/clock")) {
                ADVANCED.addAndGet(Math.max(0, Long.parseLong(query.getOrDefault("advance", "0"))));
                reply = Reply.json("{\"now\":" + now() + "}");
            } else if (host.equals("maps.googleapis.com")) {
                JsonObject answer = google.answer(path, query);
                reply = answer == null ? null : Reply.json(answer.toString());
            } else if (host.equals("api.clickatell.com")) {
                reply = clickatell(path, query);
            } else {
                reply = null;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.status(400);
        }
        if (reply == null) {
            reply = Reply.status(404);
        }
        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Clickatell's HTTP API: sendmsg records the text and answers its id; sent reads them back. */
    private Reply clickatell(String path, Map<String, String> q) {
        synchronized (texts) {
            String to = q.getOrDefault("to", "").replaceAll("\\D", ""), text = q.getOrDefault("text", "");
            if (path.equals("/http/sendmsg")) {
                if (q.getOrDefault("user", "").isEmpty() || q.getOrDefault("password", "").isEmpty() || q.getOrDefault("api_id", "").isEmpty()) {
                    return Reply.text("ERR: 001, Authentication failed");
                }
                if (to.isEmpty() || text.isEmpty()) {
                    return Reply.text(to.isEmpty() ? "ERR: 105, Invalid Destination Address" : "ERR: 114, Cannot route message");
                }
                String id = String.format("%032x", texts.size() + 1);
                texts.add(new String[]{id, to, text});
                return Reply.text("ID: " + id);
            }
            if (path.equals("/sent")) {
                JsonArray sent = new JsonArray();
                for (String[] t : texts) {
                    if (t[1].equals(to)) {
                        JsonObject o = new JsonObject();
                        o.addProperty("id", t[0]);
                        o.addProperty("to", t[1]);
                        o.addProperty("text", t[2]);
                        sent.add(o);
                    }
                }
                return Reply.json(sent.toString());
            }
            return null;
        }
    }

    /** An HTTP answer. */
    static final class Reply {
        final int status;
        final String type, body;

        private Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(String body) {
            return new Reply(200, "application/json; charset=utf-8", body);
        }

        static Reply text(String body) {
            return new Reply(200, "text/plain; charset=utf-8", body);
        }

        static Reply status(int status) {
            return new Reply(status, "text/plain", "");
        }
    }
}
