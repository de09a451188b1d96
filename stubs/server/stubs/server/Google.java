/* Replacement server (stubs/): Google's web services, maps.googleapis.com. */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Replacement for Google's web services at https://maps.googleapis.com (part of the replacement
 * server, see ReplacementServer): reverse geocoding, driving directions and place
 * autocomplete/details, answered in Google's own JSON shapes from the gazetteer
 * stubs/server/gazetteer.csv (streets as straight runs of house numbers). There is no road
 * network: a route runs along two sides of the box its ends span, first east or west, then north
 * or south, at town speed. The API key is not checked.
 */
final class Google {
    /** Town driving speed in metres a second (30 km/h). */
    static final double SPEED = 30 / 3.6;
    /** A point farther than this from every street has no address. */
    private static final double ADDRESS_RANGE = 1500;

    /** street; first and last number; postcode; neighbourhood; town; state; state short; first and last lat, lng. */
    private final List<String[]> streets = new ArrayList<>();

    Google(Path gazetteer) throws IOException {
        for (String line : Files.readAllLines(gazetteer, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                streets.add(line.split(";"));
            }
        }
    }

    /** The answer to a GET of path with the query q, or null for an unknown path. */
    JsonObject answer(String path, Map<String, String> q) {
        switch (path) {
            case "/maps/api/geocode/json":
                // At most one result comes back here: the nearest street within ADDRESS_RANGE.
                // Google's reverse geocoder usually returns several results for a point.
                return geocode(point(q.get("latlng")));
            case "/maps/api/directions/json":
                return directions(point(q.get("origin")), point(q.get("destination")));
            case "/maps/api/place/autocomplete/json":
                return autocomplete(q.getOrDefault("input", ""));
            case "/maps/api/place/details/json":
                return details(q.containsKey("place_id") ? q.get("place_id") : q.get("placeid"));
            default:
                return null;
        }
    }

    private JsonObject geocode(double[] p) {
        if (p == null) {
            return status("INVALID_REQUEST");
        }
        int best = -1;
        double bestDistance = ADDRESS_RANGE, bestT = 0;
        for (int i = 0; i < streets.size(); i++) {
            double[] a = end(i, 8), b = end(i, 10);
            double x = (b[1] - a[1]) * Math.cos(Math.toRadians(a[0])), y = b[0] - a[0];
            double px = (p[1] - a[1]) * Math.cos(Math.toRadians(a[0])), py = p[0] - a[0];
            double t = Math.max(0, Math.min(1, (px * x + py * y) / (x * x + y * y)));
            double d = meters(p, along(a, b, t));
            if (d < bestDistance) {
                best = i;
                bestDistance = d;
                bestT = t;
            }
        }
        JsonObject answer = status(best < 0 ? "ZERO_RESULTS" : "OK");
        JsonArray results = new JsonArray();
        if (best >= 0) {
            int first = num(best, 1), last = num(best, 2);
            results.add(place(best, first + (int) Math.round(bestT * (last - first))));
        }
        answer.add("results", results);
        return answer;
    }

    private JsonObject autocomplete(String input) {
        JsonArray predictions = new JsonArray();
        String[] words = input.toLowerCase(Locale.ROOT).trim().split("[\\s,]+");
        for (int i = 0; i < streets.size() && predictions.size() < 5; i++) {
            String[] s = streets.get(i);
            String known = String.join(" ", s[0], s[3], s[4], s[5]).toLowerCase(Locale.ROOT);
            int number = 0;
            boolean matches = !words[0].isEmpty();
            for (String w : words) {
                if (w.matches("\\d+") && !known.contains(w)) {
                    number = Integer.parseInt(w);
                    matches &= number >= num(i, 1) && number <= num(i, 2);
                } else {
                    matches &= known.contains(w);
                }
            }
            if (matches) {
                JsonObject place = place(i, number), prediction = new JsonObject(), formatting = new JsonObject();
                String main = number > 0 ? s[0] + " " + number : s[0];
                formatting.addProperty("main_text", main);
                formatting.addProperty("secondary_text", place.get("formatted_address").getAsString().substring(main.length() + 2));
                prediction.addProperty("description", place.get("formatted_address").getAsString());
                prediction.add("place_id", place.get("place_id"));
                // Predictions here have no matched_substrings or terms, which Google's
                // autocomplete also returns.
                prediction.add("structured_formatting", formatting);
                prediction.add("types", place.get("types"));
                predictions.add(prediction);
            }
        }
        JsonObject answer = status(predictions.size() == 0 ? "ZERO_RESULTS" : "OK");
        answer.add("predictions", predictions);
        return answer;
    }

    private JsonObject details(String placeId) {
        String[] parts = placeId == null ? new String[0] : placeId.split("-");
        if (parts.length != 3 || !parts[0].equals("gz") || !parts[1].matches("\\d+") || !parts[2].matches("\\d+")) {
            return status("INVALID_REQUEST");
        }
        int i = Integer.parseInt(parts[1]), number = Integer.parseInt(parts[2]);
        if (i >= streets.size() || (number != 0 && (number < num(i, 1) || number > num(i, 2)))) {
            return status("NOT_FOUND");
        }
        JsonObject result = place(i, number);
        result.addProperty("name", number > 0 ? streets.get(i)[0] + " " + number : streets.get(i)[0]);
        JsonObject answer = status("OK");
        answer.add("result", result);
        return answer;
    }

    /** Directions as the app reads them: routes[].legs[].steps[].polyline.points, one route of one leg. */
    private JsonObject directions(double[] origin, double[] destination) {
        // The answer never carries a status field, not even on success, unlike Google's Directions
        // API, which always sets one (OK, NOT_FOUND, INVALID_REQUEST and so on); a missing or
        // unparseable origin or destination gives only an empty routes array.
        JsonObject answer = new JsonObject();
        JsonArray routes = new JsonArray();
        answer.add("routes", routes);
        if (origin == null || destination == null) {
            return answer;
        }
        Route route = route(origin, destination);
        JsonArray steps = new JsonArray();
        for (int i = 1; i < route.corners.size(); i++) {
            double[] a = route.corners.get(i - 1), b = route.corners.get(i);
            List<double[]> points = new ArrayList<>();
            int n = 1 + (int) (meters(a, b) / 100);
            for (int k = 0; k <= n; k++) {
                points.add(along(a, b, k / (double) n));
            }
            // Each step holds only its polyline, while Google's steps also carry distance,
            // duration, start and end locations and instructions.
            JsonObject step = new JsonObject();
            step.add("polyline", polyline(points));
            steps.add(step);
        }
        JsonObject leg = new JsonObject();
        leg.add("steps", steps);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject r = new JsonObject();
        r.add("legs", legs);
        routes.add(r);
        return answer;
    }

    /** A geocoding result for house number n of street i (0: the street itself, at its middle). */
    private JsonObject place(int i, int n) {
        String[] s = streets.get(i);
        int first = num(i, 1), last = num(i, 2);
        JsonArray components = new JsonArray();
        if (n > 0) {
            components.add(component(String.valueOf(n), String.valueOf(n), "street_number"));
        }
        components.add(component(s[0], s[0], "route"));
        components.add(component(s[4], s[4], "sublocality_level_1", "sublocality", "political"));
        components.add(component(s[5], s[5], "locality", "political"));
        components.add(component(s[6], s[7], "administrative_area_level_1", "political"));
        // The country is Mexico for every address, whatever the point; Google names the country
        // the place actually lies in.
        components.add(component("Mexico", "MX", "country", "political"));
        components.add(component(s[3], s[3], "postal_code"));
        JsonObject place = new JsonObject(), geometry = new JsonObject();
        place.add("address_components", components);
        place.addProperty("formatted_address", (n > 0 ? s[0] + " " + n : s[0]) + ", " + s[4] + ", " + s[3] + " " + s[5] + ", " + s[7] + ", Mexico");
        geometry.add("location", location(along(end(i, 8), end(i, 10), n > 0 ? (n - first) / (double) (last - first) : 0.5)));
        place.add("geometry", geometry);
        // Place ids here are gz-ROW-NUMBER, built from the gazetteer row and house number so that
        // details can parse them back; Google's place ids are opaque strings.
        place.addProperty("place_id", "gz-" + i + "-" + n);
        JsonArray types = new JsonArray();
        types.add(n > 0 ? "street_address" : "route");
        place.add("types", types);
        return place;
    }

    private static JsonObject component(String longName, String shortName, String... types) {
        JsonObject c = new JsonObject();
        c.addProperty("long_name", longName);
        c.addProperty("short_name", shortName);
        JsonArray t = new JsonArray();
        Arrays.stream(types).forEach(t::add);
        c.add("types", t);
        return c;
    }

    private static JsonObject location(double[] p) {
        JsonObject l = new JsonObject();
        l.addProperty("lat", p[0]);
        l.addProperty("lng", p[1]);
        return l;
    }

    private static JsonObject status(String status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        return o;
    }

    /** Google's encoded polyline of the points. */
    private static JsonObject polyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long v : new long[]{lat - lastLat, lng - lastLng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                for (; v >= 0x20; v >>= 5) {
                    sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                }
                sb.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        JsonObject o = new JsonObject();
        o.addProperty("points", sb.toString());
        return o;
    }

    private int num(int street, int column) {
        return Integer.parseInt(streets.get(street)[column]);
    }

    private double[] end(int street, int column) {
        String[] s = streets.get(street);
        return new double[]{Double.parseDouble(s[column]), Double.parseDouble(s[column + 1])};
    }

    /** "lat,lng" (spaces allowed) as a point, or null. */
    static double[] point(String latLng) {
        String[] parts = latLng == null ? new String[0] : latLng.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static double[] along(double[] a, double[] b, double t) {
        return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t};
    }

    /** Great-circle distance in metres. */
    static double meters(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** The driving route from a to b: east or west first, then north or south. */
    static Route route(double[] a, double[] b) {
        return new Route(a, new double[]{a[0], b[1]}, b);
    }

    static final class Route {
        final List<double[]> corners = new ArrayList<>();
        final double meters;

        private Route(double[]... points) {
            double m = 0;
            for (double[] p : points) {
                if (corners.isEmpty() || meters(corners.get(corners.size() - 1), p) > 0) {
                    m += corners.isEmpty() ? 0 : meters(corners.get(corners.size() - 1), p);
                    corners.add(p);
                }
            }
            if (corners.size() == 1) {
                corners.add(points[0]);
            }
            meters = m;
        }

        double seconds() {
            return meters / SPEED;
        }

        /** The point reached after the given share of the route. */
        double[] at(double share) {
            double left = share * meters;
            for (int i = 1; i < corners.size(); i++) {
                double leg = meters(corners.get(i - 1), corners.get(i));
                if (left <= leg && leg > 0) {
                    return along(corners.get(i - 1), corners.get(i), left / leg);
                }
                left -= leg;
            }
            return corners.get(corners.size() - 1);
        }
    }
}
