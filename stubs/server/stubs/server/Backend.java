/* Replacement server (stubs/): the app's backend, passenger-api.example. */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * Replacement for the app's own backend, https://passenger-api.example/api/... (part of the
 * replacement server, see ReplacementServer). It keeps in memory what a taxi office's server keeps:
 * passengers and their passwords, phone codes (texted through the Clickatell replacement) and
 * e-mailed reset codes (kept in an outbox), quotes priced from the route and the vehicle type,
 * orders per passenger that a seeded fleet serves as time passes, ratings, Stripe cards, pictures
 * and push registrations. Seeded: only the office's drivers, its timely-booking settings and its
 * business accounts (a passenger whose e-mail is at an account's domain is that account's user).
 *
 * Wire format, as the app's receivers read it: an answer is a JSON string literal holding the JSON
 * (the receivers strip the outer quotes and every backslash, so no value may hold a quote or a
 * backslash: both are dropped from what passengers send); a bare answer is a string literal; the
 * availability error is plain JSON with a lowercase "message".
 *
 * An order, once booked, moves on by the server's clock (ReplacementServer.now()): "Later" until
 * 15 minutes before its pickup time; then a free driver of its type is allocated ("NoDrivers"
 * while none is free), accepts for 30 s, drives to the pickup along Google's route, waits 2
 * minutes, drives to the drop-off ("InProgress", 10 minutes when there is none) and completes
 * the order there.
 *
 * Cards: the app sends only the id of a token made by Stripe. The backend asks Stripe for the card
 * behind it (GET /v1/tokens/ID at -Dstub.stripe, by default Stripe's own API, which is offline
 * here) and refuses a token Stripe doesn't answer for ("No such token"). So no card is added
 * unless a test answers as Stripe.
 *
 * Braintree (/payment/...): a client token (Base64 of its JSON, with a fresh authorization
 * fingerprint) is handed out; the office has no Braintree merchant account, so the other routes
 * answer 503 with no body, which the app takes as no answer.
 */
final class Backend {
    /** The office, in the centre of Guadalajara, and the radii it serves and dispatches in (m). */
    private static final double[] OFFICE = {20.6767, -103.3475};
    private static final double SERVICE_RADIUS = 40000, DISPATCH_RADIUS = 15000;
    /** Fares in pesos, for a Car; other types pay their factor times these. */
    private static final double FLAG_FALL = 35, PER_KM = 9.5, MINIMUM = 50, CANCEL_FEE = 25;
    /** Times of an order, in seconds. */
    private static final double ACCEPT = 30, BOARDING = 120, FREE_DRIVE = 600;
    /** Times in milliseconds: advance bookings, dispatch lead, phone code and reset code life. */
    private static final long LATER = 20 * 60000, LEAD = 15 * 60000, CODE_LIFE = 10 * 60000, RESET_LIFE = 60 * 60000;
    /** The office's business accounts: {e-mail domain, AccountName, AccountId}. */
    private static final String[][] ACCOUNTS = {{"@plaza.example", "Hotel Plaza", "7001"}};

    private final Map<String, Passenger> passengers = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> outbox = new LinkedHashMap<>();
    private final Map<String, JsonElement> registrations = new LinkedHashMap<>();
    private final List<Driver> drivers = Arrays.asList(
            new Driver(11, "Jorge Ramirez", "GDL-0211", "Car", "Nissan Versa", "JAL-211-A", 20.6760, -103.3500, 4.8),
            new Driver(12, "Lucia Fernandez", "GDL-0212", "Car", "Chevrolet Aveo", "JAL-212-B", 20.6790, -103.3560, 4.6),
            new Driver(13, "Miguel Torres", "GDL-0213", "Car", "Volkswagen Vento", "JAL-213-C", 20.6700, -103.3680, 4.9),
            new Driver(14, "Sofia Castillo", "", "Car", "Toyota Yaris", "JAL-214-D", 20.7200, -103.3900, 4.7),
            new Driver(15, "Raul Mendoza", "GDL-0215", "EstateCar", "Volkswagen SportWagen", "JAL-215-E", 20.6745, -103.3620, 4.5),
            new Driver(16, "Elena Ortiz", "GDL-0216", "EstateCar", "Seat Leon ST", "JAL-216-F", 20.6650, -103.4050, 4.8),
            new Driver(17, "Andres Navarro", "GDL-0217", "Car", "Kia Rio", "JAL-217-G", 20.6810, -103.3420, 4.7),
            new Driver(18, "Gabriela Rios", "GDL-0218", "Car", "Nissan Sentra", "JAL-218-H", 20.6690, -103.3520, 4.9),
            new Driver(19, "Hector Salazar", "GDL-0219", "Car", "Hyundai Accent", "JAL-219-J", 20.6770, -103.3750, 4.6),
            new Driver(20, "Patricia Vega", "GDL-0220", "Car", "Chevrolet Onix", "JAL-220-K", 20.6880, -103.3480, 4.8),
            new Driver(21, "Ivan Morales", "GDL-0221", "EstateCar", "Skoda Octavia Combi", "JAL-221-L", 20.6720, -103.3440, 4.7));
    private final JsonObject timelySettings = timelySettings();
    private final SecureRandom random = new SecureRandom();
    private int nextClientId = 1001, nextOrderId = 5001, nextCardId = 1;

    /** Answers a POST to /api + route with the given JSON body; null for an unknown route. */
    synchronized ReplacementServer.Reply answer(String route, Map<String, String> query, JsonObject body) {
        long now = ReplacementServer.now();
        for (Order o : orders.values()) {
            update(o, now);
        }
        JsonObject p = body.has("Payload") && body.get("Payload").isJsonObject() ? body.getAsJsonObject("Payload") : new JsonObject();
        String clientId = str(p, "ClientId");
        Passenger me = passengers.get(clientId != null ? clientId : str(body, "SenderId"));
        Order order = orders.get(str(body, "OrderId"));
        Passenger byEmail = passengerByEmail(str(p, "Email"));
        switch (route) {
            case "/passenger/addPassenger":
                return addPassenger(p, byEmail);
            case "/passenger/login":
                return byEmail != null && byEmail.password.equals(hash(byEmail.email, str(p, "Password")))
                        ? wrap("Logged in", profile(byEmail)) : message("Incorrect email or password");
            case "/passenger/toSendPhoneNumberVerificationCodeUseThisApi":
                return sendPhoneCode(me, now);
            case "/passenger/verifyClientPhoneNumber":
                return verifyPhone(me, str(p, "VerificationCode"), now);
            case "/passenger/updateMobile":
                return updateMobile(me, str(p, "Mobile"));
            case "/passenger/verifyAccount":
                boolean verified = me != null && me.password.equals(hash(me.email, str(p, "Password")));
                return wrap(verified ? "Account verified" : "Password is not correct", flag("isAccountVerified", verified));
            case "/passenger/sendResetPasswordEmail":
                return sendResetEmail(byEmail, now);
            case "/passenger/resetPassword":
                return resetPassword(byEmail, str(p, "ResetCode"), str(p, "NewPassword"), now);
            case "/passenger/uploadpicture":
                return uploadPicture(me, str(p, "TheImage"));
            case "/passenger/getpicture":
                return me == null || me.image == null ? ReplacementServer.Reply.json("") : wrap("Picture", image(me.image));
            case "/driverprofile/getpicture":
                Driver driver = driver(str(p, "DriverId"));
                return driver == null ? ReplacementServer.Reply.json("") : wrap("Picture", image(driver.picture()));
            case "/registerController/newRegistrationId":
                String id = Long.toUnsignedString(random.nextLong());
                registrations.put(id, body);
                return literal(id);
            case "/registerController/register":
                String registration = query.get("id");
                if (registration == null || !registrations.containsKey(registration)) {
                    return ReplacementServer.Reply.status(410);
                }
                registrations.put(registration, body);
                return ReplacementServer.Reply.json("");
            case "/driver/nearest":
                return nearestDrivers(Google.point(str(p, "PassengerLocation")));
            case "/order/availability":
                return quote(p, now);
            case "/order/clientbooking":
                return book(order, me, str(p, "PaymentMethod"), str(p, "Notes"), now);
            case "/order/listorder":
                return listOrders(me);
            case "/driver/myDriver":
                return myDriver(order, me);
            case "/order/checkCancelFee":
                if (order == null || order.passenger != me) {
                    return message("Order not found");
                }
                return cancellable(order) ? wrap("Cancel fee", number("CancelFee", cancelFee(order)))
                        : message("This order can no longer be cancelled");
            case "/order/update":
                return cancel(order, me, p.has("MissedJob") && p.get("MissedJob").getAsBoolean());
            case "/passenger/rateDriver":
                return rate(order, me, p.has("Rating") ? p.get("Rating").getAsDouble() : 0);
            case "/stripe/listCards":
                return wrap("Cards", cards(me, null, true, null));
            case "/stripe/addCard":
                return addCard(me, str(p, "CardToken"));
            case "/stripe/makeCardDefault":
                Card card = me == null ? null : me.cards.get(str(p, "CardToken"));
                if (card != null) {
                    me.defaultCard = card;
                }
                return wrap("Default card", cards(me, "isPaymentMethodMadeDefault", card != null, card != null ? "Default card changed" : "No such card"));
            case "/stripe/deletecards":
                Card gone = me == null ? null : me.cards.remove(str(p, "CardToken"));
                if (gone != null && gone == me.defaultCard) {
                    me.defaultCard = me.cards.isEmpty() ? null : me.cards.values().iterator().next();
                }
                return wrap("Card deleted", cards(me, "isPaymentMethodDeleted", gone != null, gone != null ? "Card deleted" : "No such card"));
            case "/operator/getTimelyBookingSettings":
                return wrap("Timely booking settings", timelySettings);
            case "/payment/requestClientToken": {
                JsonObject token = new JsonObject();
                token.addProperty("version", 2);
                token.addProperty("authorizationFingerprint", Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()));
                token.addProperty("configUrl", "https://passenger-api.example/api/payment/configuration");
                return literal(Base64.getEncoder().encodeToString(token.toString().getBytes(StandardCharsets.UTF_8)));
            }
            case "/payment/addBraintreePaymentMethod":
            case "/payment/getBraintreeCustomer":
            case "/payment/deleteBraintreePaymentMethod":
            case "/payment/makeBraintreePaymentMethodDefault":
                return ReplacementServer.Reply.status(503);
            default:
                return null;
        }
    }

    /** The e-mails sent to an address, oldest first: [{to, subject, body}]. */
    synchronized JsonArray outbox(String to) {
        JsonArray mails = new JsonArray();
        outbox.getOrDefault(lower(to), new ArrayList<>()).forEach(mails::add);
        return mails;
    }

    private ReplacementServer.Reply addPassenger(JsonObject p, Passenger existing) {
        String first = str(p, "FirstName"), last = str(p, "LastName"), email = lower(str(p, "Email"));
        String password = str(p, "Password"), mobile = str(p, "Mobile");
        if (blank(first) || blank(last) || blank(password) || blank(mobile) || email == null
                || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return message("Please give your name, a valid email, a password and a mobile number");
        }
        if (existing != null) {
            return message("An account with this email already exists");
        }
        Passenger x = new Passenger(String.valueOf(nextClientId++), first, last, email, hash(email, password), mobile);
        passengers.put(x.id, x);
        return wrap("Registered", profile(x));
    }

    private ReplacementServer.Reply sendPhoneCode(Passenger me, long now) {
        if (me == null) {
            return message("Unknown passenger");
        }
        me.phoneCode = digits(4);
        me.phoneCodeAt = now;
        return message(text(me.mobile, "Your verification code is " + me.phoneCode)
                ? "Verification code is sent to " + me.mobile : "The code could not be texted to " + me.mobile);
    }

    private ReplacementServer.Reply verifyPhone(Passenger me, String code, long now) {
        if (me == null) {
            return message("Unknown passenger");
        }
        if (me.phoneCode == null || now - me.phoneCodeAt > CODE_LIFE) {
            return message("Your code has expired, please ask for a new one");
        }
        if (code == null || !me.phoneCode.equals(code.trim())) {
            return message("The code is not correct");
        }
        me.mobileVerified = true;
        me.phoneCode = null;
        return message("Phone number verified successfully");
    }

    private ReplacementServer.Reply updateMobile(Passenger me, String mobile) {
        if (me == null || blank(mobile)) {
            return wrap(me == null ? "Unknown passenger" : "Please give a mobile number", flag("isMobileUpdated", false));
        }
        me.mobile = mobile.trim();
        me.mobileVerified = false;
        me.phoneCode = null;
        return wrap("Mobile number updated", flag("isMobileUpdated", true));
    }

    private ReplacementServer.Reply sendResetEmail(Passenger x, long now) {
        if (x == null) {
            return message("No account is registered with this email");
        }
        x.resetCode = digits(6);
        x.resetCodeAt = now;
        JsonObject mail = new JsonObject();
        mail.addProperty("to", x.email);
        mail.addProperty("subject", "Reset your password");
        mail.addProperty("body", "Your password reset code is " + x.resetCode + ". It is valid for one hour.");
        outbox.computeIfAbsent(x.email, k -> new ArrayList<>()).add(mail);
        return message("Reset password email is sent to " + x.email);
    }

    private ReplacementServer.Reply resetPassword(Passenger x, String code, String password, long now) {
        if (x == null || x.resetCode == null || now - x.resetCodeAt > RESET_LIFE || code == null || !x.resetCode.equals(code.trim())) {
            return message("The reset code is not valid");
        }
        if (blank(password)) {
            return message("Please give a new password");
        }
        x.password = hash(x.email, password);
        x.resetCode = null;
        return message("Password changed successfully");
    }

    private ReplacementServer.Reply uploadPicture(Passenger me, String image) {
        String picture = image == null ? "" : image.replaceAll("\\s", "");
        try {
            if (me == null || Base64.getDecoder().decode(picture).length == 0) {
                return literal("Image not added");
            }
        } catch (IllegalArgumentException e) {
            return literal("Image not added");
        }
        me.image = picture;
        return literal("Image Added");
    }

    private ReplacementServer.Reply nearestDrivers(double[] at) {
        if (at == null) {
            return message("No location given");
        }
        JsonArray all = new JsonArray(), byType = new JsonArray();
        Map<String, JsonArray> lists = new LinkedHashMap<>();
        List<Driver> free = freeDrivers(at, null);
        for (Driver d : free) {
            JsonObject item = new JsonObject();
            item.addProperty("DriverId", d.id);
            item.addProperty("LastKnownLatLon", d.latLon());
            lists.computeIfAbsent(d.type, k -> new JsonArray()).add(item);
            JsonObject full = item.deepCopy();
            full.addProperty("VehicleTypeText", d.type);
            all.add(full);
        }
        lists.forEach((type, list) -> {
            JsonObject group = new JsonObject();
            group.addProperty("VehicleTypeText", type);
            group.add("nearestDriverList", list);
            byType.add(group);
        });
        JsonObject payload = new JsonObject();
        payload.add("NearestDrivers", all);
        payload.add("NearestDriversByType", byType);
        payload.addProperty("ETA", free.isEmpty() ? 0 : Math.round(Google.route(free.get(0).at, at).seconds()));
        return wrap("Nearest drivers", payload);
    }

    private ReplacementServer.Reply quote(JsonObject p, long now) {
        double[] from = Google.point(str(p, "FromLocationLatLong")), to = Google.point(str(p, "ToLocationLatLong"));
        if (from == null) {
            return plainMessage("No details found");
        }
        if (Google.meters(from, OFFICE) > SERVICE_RADIUS && (to == null || Google.meters(to, OFFICE) > SERVICE_RADIUS)) {
            return plainMessage("Job not within radius");
        }
        JsonArray requests = p.has("SpecialRequests") && p.get("SpecialRequests").isJsonArray() ? p.getAsJsonArray("SpecialRequests") : new JsonArray();
        Order o = new Order(String.valueOf(nextOrderId++), requests.size() > 0 ? requests.get(0).getAsString() : "Car", from, to);
        for (String key : new String[]{"FromLocation", "FromLocationPostcode", "FromLocationLatLong", "ToLocation", "ToLocationPostcode", "ToLocationLatLong"}) {
            o.places.put(key, str(p, key));
        }
        o.pickupAt = time(str(p, "PickupTime"), now);
        o.factor = "Car".equals(o.type) ? 1 : "EstateCar".equals(o.type) ? 1.2 : 1.5;
        o.minimumPrice = round(MINIMUM * o.factor);
        o.price = to == null ? o.minimumPrice : round(Math.max(MINIMUM, FLAG_FALL + PER_KM * Google.route(from, to).meters / 1000) * o.factor);
        if ("Timely".equals(str(p, "PaymentModel"))) {
            JsonObject setting = timelySettings.getAsJsonObject("OperatorTimelyBookingSetting");
            int minutes = Math.max(p.has("TimelyMinutesBooked") ? p.get("TimelyMinutesBooked").getAsInt() : 0, setting.get("MinBookingTime").getAsInt());
            double price = minutes / setting.get("BlockDuration").getAsInt() * setting.get("PerBlockPrice").getAsDouble();
            for (JsonElement uplift : timelySettings.getAsJsonArray("OperatorTimelyBookingRateUplifts")) {
                if (o.type.equals(uplift.getAsJsonObject().get("VehicleType").getAsString())) {
                    price += uplift.getAsJsonObject().get("UpliftPercent").getAsDouble() * price / 100;
                }
            }
            o.price = o.minimumPrice = round(price);
        }
        orders.put(o.id, o);
        JsonArray available = new JsonArray();
        // An advance booking is dispatched near its pickup time: no driver is offered for it now.
        List<Driver> free = o.pickupAt > now + LATER ? new ArrayList<>() : freeDrivers(from, o.type);
        for (Driver d : free) {
            JsonObject item = new JsonObject();
            item.addProperty("DriverId", d.id);
            item.addProperty("LastKnownLatLon", d.latLon());
            item.addProperty("VehicleTypeText", d.type);
            item.addProperty("ETASeconds", Math.round(Google.route(d.at, from).seconds()));
            available.add(item);
        }
        JsonObject payload = new JsonObject(), answer = new JsonObject();
        payload.addProperty("AccountActive", account(passengers.get(str(p, "ClientId")))[2].length() > 0);
        payload.add("AvailableDrivers", available);
        payload.addProperty("ETA", free.isEmpty() ? 0 : Math.round(Google.route(free.get(0).at, from).seconds()));
        payload.addProperty("Price", o.price);
        payload.addProperty("MinimumPrice", o.minimumPrice);
        answer.addProperty("Message", "Quote");
        answer.addProperty("OrderId", Long.parseLong(o.id));
        answer.add("Payload", payload);
        return wrap(answer);
    }

    private ReplacementServer.Reply book(Order o, Passenger me, String method, String notes, long now) {
        if (o == null || !"Quote".equals(o.state)) {
            return literal("This quote is no longer valid");
        }
        if (me == null) {
            return literal("Please log in to book");
        }
        if ("Stripe".equals(method) && me.defaultCard == null) {
            return literal("Please add a card first");
        }
        o.passenger = me;
        o.paymentType = method == null ? "Cash" : method;
        o.notes = notes;
        o.state = o.pickupAt > now + LATER ? "Later" : "NotAllocated";
        update(o, now);
        return literal("Booking received");
    }

    private ReplacementServer.Reply listOrders(Passenger me) {
        JsonArray list = new JsonArray();
        List<Order> mine = new ArrayList<>();
        orders.values().stream().filter(o -> me != null && o.passenger == me).forEach(o -> mine.add(0, o));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (Order o : mine) {
            JsonObject item = new JsonObject();
            item.addProperty("Id", Long.parseLong(o.id));
            o.places.forEach(item::addProperty);
            item.addProperty("PickupTime", format.format(o.pickupAt));
            item.addProperty("TotalPrice", o.totalPrice != null ? o.totalPrice : o.to == null ? o.minimumPrice : o.price);
            item.addProperty("State", o.state);
            item.addProperty("Rating", o.rating == null ? "" : new java.math.BigDecimal(o.rating).stripTrailingZeros().toPlainString());
            item.addProperty("PaymentType", o.paymentType);
            item.add("RecurringId", JsonNull.INSTANCE);
            item.add("ViaLocations", new JsonArray());
            list.add(item);
        }
        JsonObject payload = new JsonObject();
        payload.add("OrderDetail", list);
        return wrap("Orders", payload);
    }

    private ReplacementServer.Reply myDriver(Order o, Passenger me) {
        if (o == null || o.passenger == null || o.passenger != me) {
            return message("Order not found");
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("OrderState", o.state);
        JsonArray list = new JsonArray();
        if (o.driver != null && ("Allocated".equals(o.state) || "InProgress".equals(o.state))) {
            Driver d = o.driver;
            JsonObject item = new JsonObject();
            item.addProperty("DriverId", d.id);
            item.addProperty("DriverName", d.name);
            item.addProperty("DriverMobile", "+52331234" + (5000 + d.id));
            item.addProperty("DriverBadgeNumber", d.badge);
            item.addProperty("VehicleTypeText", d.type);
            item.addProperty("VehicleDesc", d.vehicle);
            item.addProperty("VehicleReg", d.registration);
            item.addProperty("DriverRate", String.format(Locale.ROOT, "%.1f", d.ratingSum / d.ratings));
            item.addProperty("LastKnownLatLon", d.latLon());
            item.addProperty("ETASeconds", Math.round(o.eta));
            item.addProperty("DriverState", o.driverState);
            list.add(item);
        }
        payload.add("NearestDrivers", list);
        if (o.totalPrice != null) {
            payload.addProperty("Price", o.totalPrice);
        }
        return wrap("Order " + o.id, payload);
    }

    private ReplacementServer.Reply cancel(Order o, Passenger me, boolean missed) {
        if (o == null || o.passenger == null || o.passenger != me) {
            return literal("Order not found");
        }
        if (!cancellable(o)) {
            return literal("This order can no longer be cancelled");
        }
        o.totalPrice = missed ? 0 : cancelFee(o);
        o.state = missed ? "Missed" : "Cancelled";
        if (o.driver != null) {
            o.driver.order = null;
        }
        return literal("Updated");
    }

    private ReplacementServer.Reply rate(Order o, Passenger me, double rating) {
        if (o == null || o.passenger == null || o.passenger != me) {
            return literal("Order not found");
        }
        if (!"Complete".equals(o.state) || o.rating != null || rating < 1 || rating > 5) {
            return literal("Only a completed order can be rated, once, with 1 to 5 stars");
        }
        o.rating = rating;
        o.driver.ratingSum += rating;
        o.driver.ratings++;
        return literal("Rating saved");
    }

    private ReplacementServer.Reply addCard(Passenger me, String token) {
        JsonObject known = me == null ? null : stripeCard(token);
        if (known != null) {
            Card card = new Card("card_" + nextCardId++, str(known, "brand"), str(known, "last4"),
                    known.get("exp_month").getAsInt(), known.get("exp_year").getAsInt());
            me.cards.put(card.id, card);
            me.defaultCard = card;
        }
        String why = me == null ? "Unknown passenger" : known == null ? "No such token: " + token : "Card added";
        return wrap(why, cards(me, "isPaymentMethodAdded", me != null && known != null, why));
    }

    /** Payload{CardArray, flag, Message}: the passenger's cards as Stripe lists them, plus IsDefault and IsExpired. */
    private JsonObject cards(Passenger me, String flag, boolean done, String message) {
        JsonObject payload = new JsonObject();
        JsonArray list = new JsonArray();
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        today.setTimeInMillis(ReplacementServer.now());
        int month = today.get(Calendar.YEAR) * 12 + today.get(Calendar.MONTH) + 1;
        for (Card c : me == null ? new ArrayList<Card>() : me.cards.values()) {
            JsonObject item = new JsonObject();
            item.addProperty("id", c.id);
            item.addProperty("brand", c.brand);
            item.addProperty("last4", c.last4);
            item.addProperty("exp_month", c.expMonth);
            item.addProperty("exp_year", c.expYear);
            item.addProperty("IsDefault", c == me.defaultCard);
            item.addProperty("IsExpired", c.expYear * 12 + c.expMonth < month);
            list.add(item);
        }
        payload.add("CardArray", list);
        if (flag != null) {
            payload.addProperty(flag, done);
            payload.addProperty("Message", message);
        }
        return payload;
    }

    /** Moves a booked order on to where the server's clock has got to. */
    private void update(Order o, long now) {
        if ("Later".equals(o.state) && now >= o.pickupAt - LEAD) {
            o.state = "NotAllocated";
        }
        if ("NotAllocated".equals(o.state) || "NoDrivers".equals(o.state)) {
            List<Driver> free = freeDrivers(o.from, o.type);
            if (free.isEmpty()) {
                o.state = "NoDrivers";
                return;
            }
            o.driver = free.get(0);
            o.driver.order = o;
            o.allocatedAt = now;
            o.state = "Allocated";
            o.toPickup = Google.route(o.driver.at, o.from);
            o.ride = o.to == null ? null : Google.route(o.from, o.to);
        }
        if (!"Allocated".equals(o.state) && !"InProgress".equals(o.state)) {
            return;
        }
        Driver d = o.driver;
        double t = (now - o.allocatedAt) / 1000.0, drive = o.toPickup.seconds(), ride = o.ride == null ? FREE_DRIVE : o.ride.seconds();
        if (t < ACCEPT) {
            o.driverState = "Allocated";
            o.eta = ACCEPT - t + drive;
        } else if ((t -= ACCEPT) < drive) {
            o.driverState = "DrivingToPickup";
            o.eta = drive - t;
            d.at = o.toPickup.at(t / drive);
        } else if ((t -= drive) < BOARDING) {
            o.driverState = "ArrivedAtPickup";
            o.eta = 0;
            d.at = o.from;
        } else if ((t -= BOARDING) < ride) {
            o.state = "InProgress";
            o.driverState = "DrivingToDestination";
            o.eta = ride - t;
            d.at = o.ride == null ? o.from : o.ride.at(t / ride);
        } else {
            o.state = "Complete";
            o.totalPrice = o.to == null ? o.minimumPrice : o.price;
            d.at = o.to == null ? o.from : o.to;
            d.order = null;
        }
    }

    private static boolean cancellable(Order o) {
        return Arrays.asList("Later", "NotAllocated", "NoDrivers", "Allocated").contains(o.state);
    }

    /** Nothing until the driver sets off; the fee once a driver is on the way or waiting. */
    private static double cancelFee(Order o) {
        return "Allocated".equals(o.state) && !"Allocated".equals(o.driverState) ? round(CANCEL_FEE * o.factor) : 0;
    }

    /** The free drivers (of the type, if given) within dispatch radius of the point, nearest first. */
    private List<Driver> freeDrivers(double[] at, String type) {
        List<Driver> free = new ArrayList<>();
        for (Driver d : drivers) {
            if (d.order == null && (type == null || type.equalsIgnoreCase(d.type)) && Google.meters(d.at, at) <= DISPATCH_RADIUS) {
                free.add(d);
            }
        }
        free.sort(Comparator.comparingDouble(d -> Google.route(d.at, at).meters));
        return free;
    }

    private Driver driver(String id) {
        return drivers.stream().filter(d -> String.valueOf(d.id).equals(id)).findFirst().orElse(null);
    }

    private Passenger passengerByEmail(String email) {
        return passengers.values().stream().filter(x -> x.email.equals(lower(email))).findFirst().orElse(null);
    }

    /** The card behind a Stripe token, {brand, last4, exp_month, exp_year}, as Stripe answers it; null when it doesn't. */
    private static JsonObject stripeCard(String token) {
        try (InputStream in = new URL(System.getProperty("stub.stripe", "https://api.stripe.com") + "/v1/tokens/"
                + URLEncoder.encode(token, "UTF-8")).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("card");
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Texts through Clickatell's API, that is the Clickatell replacement of this server. */
    private static boolean text(String to, String text) {
        try (InputStream in = new URL("https://api.clickatell.com/http/sendmsg?user=office&password=office&api_id=office&to="
                + to.replaceAll("\\D", "") + "&text=" + URLEncoder.encode(text, "UTF-8")).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("ID:");
        } catch (IOException e) {
            return false;
        }
    }

    private JsonObject timelySettings() {
        JsonObject settings = new JsonObject(), setting = new JsonObject(), uplift = new JsonObject();
        setting.addProperty("Id", 1);
        setting.addProperty("OperatorId", 1);
        setting.addProperty("BlockDuration", 60);
        setting.addProperty("PerBlockPrice", 250.0);
        setting.addProperty("PerBlockAllowedDistance", 20.0);
        setting.addProperty("MinBookingTime", 120);
        setting.addProperty("InclusiveWaitingTime", 15);
        setting.addProperty("PerMinuteWaitingTimePrice", 3.0);
        setting.addProperty("PerMileDistancePrice", 15.0);
        uplift.addProperty("Id", 1);
        uplift.addProperty("OperatorId", 1);
        uplift.addProperty("VehicleType", "EstateCar");
        uplift.addProperty("UpliftPercent", 20.0);
        JsonArray uplifts = new JsonArray();
        uplifts.add(uplift);
        settings.add("OperatorTimelyBookingSetting", setting);
        settings.addProperty("OperatorUnit", "Km");
        settings.add("OperatorTimelyBookingRateUplifts", uplifts);
        return settings;
    }

    private static JsonObject profile(Passenger x) {
        JsonObject o = new JsonObject();
        o.addProperty("ClientId", x.id);
        o.addProperty("IsMobileVerified", x.mobileVerified);
        o.addProperty("FirstName", x.firstName);
        o.addProperty("LastName", x.lastName);
        o.addProperty("Email", x.email);
        o.addProperty("Mobile", x.mobile);
        o.addProperty("AccountName", account(x)[1]);
        o.addProperty("AccountId", account(x)[2]);
        return o;
    }

    /** The business account a passenger books on, or {"", "", ""} for none. */
    private static String[] account(Passenger x) {
        for (String[] a : ACCOUNTS) {
            if (x != null && x.email.endsWith(a[0])) {
                return a;
            }
        }
        return new String[]{"", "", ""};
    }

    private static JsonObject flag(String name, boolean value) {
        JsonObject o = new JsonObject();
        o.addProperty(name, value);
        return o;
    }

    private static JsonObject number(String name, double value) {
        JsonObject o = new JsonObject();
        o.addProperty(name, value);
        return o;
    }

    private static JsonObject image(String base64) {
        JsonObject o = new JsonObject();
        o.addProperty("Image", base64);
        return o;
    }

    private static ReplacementServer.Reply message(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Message", message);
        return wrap(o);
    }

    private static ReplacementServer.Reply wrap(String message, JsonObject payload) {
        JsonObject o = new JsonObject();
        o.addProperty("Message", message);
        o.add("Payload", payload);
        return wrap(o);
    }

    /** The JSON as a JSON string literal, as the app's receivers unwrap it. */
    private static ReplacementServer.Reply wrap(JsonObject o) {
        return literal(o.toString());
    }

    private static ReplacementServer.Reply literal(String text) {
        return ReplacementServer.Reply.json(new JsonPrimitive(text).toString());
    }

    private static ReplacementServer.Reply plainMessage(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return ReplacementServer.Reply.json(o.toString());
    }

    /** A string the app sent, without the quotes and backslashes the wrapped answers can't carry. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString().replaceAll("[\"\\\\]", "");
    }

    private static String lower(String s) {
        return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static double round(double price) {
        return Math.round(price * 100) / 100.0;
    }

    /** A pickup time the app sends ("yyyy-MM-dd HH:mm:ss", UTC); now when missing or past. */
    private static long time(String text, long now) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return text == null ? now : Math.max(now, format.parse(text.replace('T', ' ')).getTime());
        } catch (ParseException e) {
            return now;
        }
    }

    private String digits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    private static String hash(String email, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((email + ":" + password).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Passenger {
        final String id, firstName, lastName, email;
        String password, mobile, phoneCode, resetCode, image;
        long phoneCodeAt, resetCodeAt;
        boolean mobileVerified;
        final Map<String, Card> cards = new LinkedHashMap<>();
        Card defaultCard;

        Passenger(String id, String firstName, String lastName, String email, String password, String mobile) {
            this.id = id;
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            this.password = password;
            this.mobile = mobile;
        }
    }

    private static final class Card {
        final String id, brand, last4;
        final int expMonth, expYear;

        Card(String id, String brand, String last4, int expMonth, int expYear) {
            this.id = id;
            this.brand = brand;
            this.last4 = last4;
            this.expMonth = expMonth;
            this.expYear = expYear;
        }
    }

    private static final class Driver {
        final int id;
        final String name, badge, type, vehicle, registration;
        double[] at;
        double ratingSum, ratings = 20;
        Order order;
        private String picture;

        Driver(int id, String name, String badge, String type, String vehicle, String registration, double lat, double lng, double rating) {
            this.id = id;
            this.name = name;
            this.badge = badge;
            this.type = type;
            this.vehicle = vehicle;
            this.registration = registration;
            this.at = new double[]{lat, lng};
            this.ratingSum = rating * ratings;
        }

        String latLon() {
            return String.format(Locale.ROOT, "%.6f,%.6f", at[0], at[1]);
        }

        /** The driver's photo on file: a plain disc in a colour of the driver's own, as a base64 PNG. */
        String picture() {
            if (picture == null) {
                BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, 96, 96);
                g.setColor(Color.getHSBColor(id * 0.17f, 0.6f, 0.75f));
                g.fillOval(8, 8, 80, 80);
                g.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                try {
                    ImageIO.write(image, "png", png);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                picture = Base64.getEncoder().encodeToString(png.toByteArray());
            }
            return picture;
        }
    }

    private static final class Order {
        final String id, type;
        final double[] from, to;
        final Map<String, String> places = new LinkedHashMap<>();
        String state = "Quote", driverState, paymentType, notes;
        Passenger passenger;
        Driver driver;
        long pickupAt, allocatedAt;
        double factor, price, minimumPrice, eta;
        Double totalPrice, rating;
        Google.Route toPickup, ride;

        Order(String id, String type, double[] from, double[] to) {
            this.id = id;
            this.type = type;
            this.from = from;
            this.to = to;
        }
    }
}
