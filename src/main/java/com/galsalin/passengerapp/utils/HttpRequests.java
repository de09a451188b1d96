/*
 * Makes the app's outgoing HTTP calls: a table of API route paths, a JSON POST helper that appends
 * those routes to the API base URL, an SMS send built as a GET query string, and a
 * reverse-geocoding call that turns a latitude and longitude into one Address. Each method opens
 * its own connection, reads the whole response body into a string and closes its streams in
 * finally. Failures are printed and swallowed, so errors come back as an empty string, or as null
 * from the geocoding method. Every call blocks the calling thread until the response has been
 * read.
 */
package com.galsalin.passengerapp.utils;

import android.location.Address;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequests {
    /**
     * Relative paths meant as the route argument of HttpPostRequests, which puts them after the
     * base URL.
     */
    public static final String request_token = "/auth/requesttoken",
            registerController_register = "/registerController/register",
            registerController_newRegistrationId = "/registerController/newRegistrationId",
            driver_nearest = "/driver/nearest",
            driver_myDriver = "/driver/myDriver",
            order_availability = "/order/availability", order_clientbooking = "/order/clientbooking",
            order_listorder = "/order/listorder", order_update = "/order/update", order_checkCancelFee = "/order/checkCancelFee",
            passenger_login = "/passenger/login", passenger_resetPassword = "/passenger/resetPassword",
            passenger_uploadpicture = "/passenger/uploadpicture", passenger_getpicture = "/passenger/getpicture",
            driverprofile_getpicture = "/driverprofile/getpicture",
            passenger_sendPhoneNumberVerificationCode = "/passenger/toSendPhoneNumberVerificationCodeUseThisApi",
            passenger_verifyPhoneNumber = "/passenger/verifyClientPhoneNumber",
            passenger_verifyAccount = "/passenger/verifyAccount", passenger_sendResetPasswordEmail = "/passenger/sendResetPasswordEmail",
            passenger_updateMobile = "/passenger/updateMobile", passenger_addPassenger = "/passenger/addPassenger",
            payment_requestclienttoken = "/payment/requestClientToken", payment_addbraintreepaymentmethod = "/payment/addBraintreePaymentMethod",
            payment_getbraintreecustomer = "/payment/getBraintreeCustomer", stripe_addCard = "/stripe/addCard",
            payment_deletebraintreepaymentmethod = "/payment/deleteBraintreePaymentMethod", payment_makebraintreepaymentmethoddefault = "/payment/makeBraintreePaymentMethodDefault",
            stripe_listCards = "/stripe/listCards", stripe_deleteCard = "/stripe/deletecards", stripe_makeCardDefault = "/stripe/makeCardDefault",
            operator_getTimelyBookingSettings = "/operator/getTimelyBookingSettings",
            passenger_ratedriver = "/passenger/rateDriver";

    public HttpRequests() {
    }

    /**
     * Sends messageBody followed by pin as one SMS text and returns the raw response body, or an
     * empty string if any step throws.
     */
    public static String ClickATellHttpGetRequest(String phone_number, String pin, String messageBody) {
        InputStream is = null;
        String clickatell_username = "sms_user", clickatell_password = "YOUR_CLICKATELL_PASSWORD", clickatell_id = "YOUR_CLICKATELL_API_ID";
        StringBuilder total = new StringBuilder();
        String url_address;

        try {
            messageBody = URLEncoder.encode(messageBody, "UTF-8").replace("+", "%20");
            // Every query value is URL-encoded; the message body's plus signs for spaces are
            // replaced by %20, and a literal %20 joins body and pin, so body "Your code" with pin
            // "1234" gives text=Your%20code%201234.
            url_address = "https://api.clickatell.com/http/sendmsg?user=" + URLEncoder.encode(clickatell_username, "UTF-8") + "&password=" + URLEncoder.encode(clickatell_password, "UTF-8") + "&api_id=" + URLEncoder.encode(clickatell_id, "UTF-8") + "&to=" + URLEncoder.encode(phone_number, "UTF-8") + "&text=" + messageBody + "%20" + URLEncoder.encode(pin, "UTF-8");
            URL url = new URL(url_address);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();

            is = conn.getInputStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            String line;
            // readLine strips line breaks, so a multi-line response is returned joined into one
            // line.
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return total.toString();
    }

    /**
     * Posts payload as JSON to the base URL plus route and returns the response body. A null
     * payload, bad URL or I/O failure is caught and gives an empty string.
     */
    public static String HttpPostRequests(String route, JSONObject payload) {

        HttpsURLConnection conn = null;
        OutputStream os = null;
        InputStream is = null;
        StringBuilder total = new StringBuilder();

        try {
            URL url = new URL("https://passenger-api.example/api" + route);
            String payloadJSON = payload.toString();
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Fixed-length streaming needs the exact byte count before connecting; it comes from
            // the same getBytes() call used for the write, so the declared length and the body
            // agree.
            conn.setFixedLengthStreamingMode(payloadJSON.getBytes().length);
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            conn.connect();
            os = new BufferedOutputStream(conn.getOutputStream());
            os.write(payloadJSON.getBytes());
            os.flush();
            // Reading the status waits for the server's reply. For 400 and above getInputStream
            // would throw, so the error stream is read instead and the caller gets the server's
            // error body as the result.
            if (conn.getResponseCode() >= 400) {
                is = conn.getErrorStream();
            } else {
                is = conn.getInputStream();
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try so a failure closing the output stream still
            // lets the input stream be closed.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return total.toString();
    }

    /**
     * Reverse-geocodes lat and lng with one GET request and returns a one-element list holding an
     * Address with an address line, postal code, locality and the given coordinates. Returns null
     * when the body can't be read as expected, which includes a failed request, since an empty
     * body is not valid JSON.
     */
    public static List<Address> getGeocodedAddress(double lat, double lng, Locale locale) {
        HttpURLConnection conn = null;
        InputStream is = null;
        StringBuilder total = new StringBuilder();
        String url_address;
        try {
            url_address = "https://maps.googleapis.com/maps/api/geocode/json?key=YOUR_GOOGLE_MAPS_API_KEY&latlng=" + lat + "," + lng + "&sensor=true";
            URL url = new URL(url_address);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            is = conn.getInputStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // These start empty so the first matching component is added without a leading comma.
        String addressLine = "";
        String postalCode = "";
        String city = "";
        try {
            JSONObject jsonObject_generalJSON = new JSONObject(total.toString());
            JSONArray
                    jsonArray_addressResults = jsonObject_generalJSON.getJSONArray("results"),
                    jsonArray_addressTypes;
            // Fails with a JSONException when the first result has no formatted address
            jsonArray_addressResults.getJSONObject(0).getString("formatted_address");
            int i = 0;
            int resultIndex = 0;
            JSONObject jsonObject_addressComponent;

            // Picks the first result whose first type is street_address; if none matches,
            // resultIndex stays 0 and the first result is used.
            for (int j = 0; j < jsonArray_addressResults.length(); j++) {
                jsonArray_addressTypes = jsonArray_addressResults.getJSONObject(j).getJSONArray("types");
                String type = jsonArray_addressTypes.getString(0);
                if (type.equals("street_address")) {
                    resultIndex = j;
                    break;
                }
            }

            // Component 0 is read before the loop; a result with no components throws here and the
            // method returns null.
            jsonObject_addressComponent = jsonArray_addressResults.getJSONObject(resultIndex).getJSONArray("address_components").getJSONObject(i);

            // Walks the components in order, checking only each one's first type. Street numbers
            // and routes are comma-joined, a premise is used only while the line is still empty,
            // and repeated postal codes or localities are also comma-joined. Components "10",
            // "Main St", "12345" typed street_number, route, postal_code give addressLine "10,
            // Main St" and postalCode "12345".
            while (jsonObject_addressComponent != null) {
                JSONArray types = jsonObject_addressComponent.getJSONArray("types");
                if (types.getString(0).equals("street_number")) {
                    if (addressLine.equals("")) {
                        addressLine += jsonObject_addressComponent.getString("long_name");
                    } else {
                        addressLine += ", " + jsonObject_addressComponent.getString("long_name");
                    }
                } else if (types.getString(0).equals("route")) {
                    if (addressLine.equals("")) {
                        addressLine += jsonObject_addressComponent.getString("long_name");
                    } else {
                        addressLine += ", " + jsonObject_addressComponent.getString("long_name");
                    }
                } else if (types.getString(0).equals("premise")) {
                    if (addressLine.equals("")) {
                        addressLine += jsonObject_addressComponent.getString("long_name");
                    }
                } else if (types.getString(0).equals("postal_code")) {
                    if (postalCode.equals("")) {
                        postalCode += jsonObject_addressComponent.getString("long_name");
                    } else {
                        postalCode += ", " + jsonObject_addressComponent.getString("long_name");
                    }
                } else if (types.getString(0).equals("locality")) {
                    if (city.equals("")) {
                        city += jsonObject_addressComponent.getString("long_name");
                    } else {
                        city += ", " + jsonObject_addressComponent.getString("long_name");
                    }
                }

                i++;
                // Cleared before the lookup so that when index i runs past the array, the
                // exception is ignored and the loop ends on null.
                jsonObject_addressComponent = null;
                try {
                    jsonObject_addressComponent = jsonArray_addressResults.getJSONObject(resultIndex).getJSONArray("address_components").getJSONObject(i);
                } catch (JSONException ignored) {
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // The Address is built even when every string is still empty, and its coordinates are the
        // caller's input, not values from the response.
        Address zoomAddress = new Address(locale);
        zoomAddress.setAddressLine(0, addressLine);
        zoomAddress.setPostalCode(postalCode);
        zoomAddress.setLocality(city);
        zoomAddress.setLatitude(lat);
        zoomAddress.setLongitude(lng);
        List<Address> zoomAddressList = new ArrayList<>();
        zoomAddressList.add(zoomAddress);
        return zoomAddressList;
    }
}
