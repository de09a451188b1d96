package com.galsalin.passengerapp.activities;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.fragments.DatePickerFragment;
import com.galsalin.passengerapp.fragments.DateTimePickerFragment;
import com.galsalin.passengerapp.fragments.FindAddressFragment;
import com.galsalin.passengerapp.fragments.TimePickerFragment;
import com.galsalin.passengerapp.fragments.TimelyBookingDurationDialogFragment;
import com.galsalin.passengerapp.services.GetLastKnownLocationService;
import com.galsalin.passengerapp.utils.DirectionsJSONParser;
import com.galsalin.passengerapp.utils.GetTimelyBookingSettingsPayload;
import com.galsalin.passengerapp.utils.RecentOrdersItem;
import com.galsalin.passengerapp.utils.Utils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements OnMapReadyCallback, ActivityCompat.OnRequestPermissionsResultCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        FindAddressFragment.OnResultAddressSelectedListener,
        DatePickerFragment.OnDateSelectedListener,
        TimePickerFragment.OnTimeSelectedListener,
        DateTimePickerFragment.OnDateTimeSelectedListener,
        TimelyBookingDurationDialogFragment.OnTimelyBookingDurationDialogFragmentInteractionListener {

    private GetLastKnownLocationResultReceiver getLastKnownLocationResultReceiver;

    /**
     * Each result schedules the location service again 5 seconds later and passes this same
     * receiver, so the requests repeat for as long as results keep arriving.
     */
    class GetLastKnownLocationResultReceiver extends ResultReceiver {
        public GetLastKnownLocationResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // A missing lat or lon key logs as null. The reschedule below runs either way.
            Log.d("LastKnownLocation", resultData.getString("lat") + "," + resultData.getString("lon"));
            Intent intent = new Intent(MainActivity.this, GetLastKnownLocationService.class);
            intent.putExtra("com.galsalin.passengerapp.RECEIVER", getLastKnownLocationResultReceiver);
            // Request code 7 with FLAG_CANCEL_CURRENT replaces any pending intent already made for
            // this service, so only one alarm is waiting at a time.
            PendingIntent pendingIntent = PendingIntent.getService(MainActivity.this, 7, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Ask for the location again in 5 seconds
            AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
            // From KitKat on, set() may be delayed or batched, so setExact keeps the 5000 ms
            // interval. Before KitKat, set() is already exact.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5 * 1000, pendingIntent);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5 * 1000, pendingIntent);
            }
        }
    }

    private GoogleMap mMap;

    /**
     * These values are copied into the order screen's extras when a booking is confirmed.
     */
    private String pickupLocationAddress;
    private String pickupLocationPostcode;
    private String pickupLocationLatLong;
    private String dropoffLocationAddress;
    private String dropoffLocationPostcode;
    private String dropoffLocationLatLong;

    ImageView imageView_paymentMethodIcon;
    TextView textView_paymentMethodText;

    LinearLayout linearLayout_timelyBookingInner;
    ProgressBar progressBar_timelyBooking;

    private ProgressDialog dlg;

    String orderId;
    String paymentMethod;
    /**
     * This is compared as a string with each order Id to find the ongoing order.
     */
    int currentOrderId;

    class GetBraintreeCustomerResultReceiver extends ResultReceiver {
        public GetBraintreeCustomerResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The dialog is dismissed first so that it closes on every path, including a reply
            // that fails to parse.
            if (dlg != null) {
                dlg.dismiss();
            }
            JSONArray paymentMethods;
            String result = resultData.getString("result");

            // Only the escaped form is parsed. An empty or unescaped reply closes the dialog and
            // leaves the payment view as it was.
            if (!result.equals("") && result.contains("\\")) {
                try {
                    // The response is a quoted, escaped JSON string: strip the outer quotes and the backslashes
                    result = result.replaceFirst("\"","");
                    // The reply arrives as a JSON string inside quotes, with its inner quotes
                    // escaped. Both outer quotes and every backslash are removed, so
                    // "{\"Payload\":{}}" with its quotes becomes {"Payload":{}}. Backslashes
                    // inside values are removed as well.
                    int startIndex = result.lastIndexOf("\"");
                    result = new StringBuilder(result).replace(startIndex, startIndex+1,"").toString().replace("\\","");

                    JSONObject getBraintreeCustomerResponse = new JSONObject(result);
                    JSONObject payloadJsonObject = getBraintreeCustomerResponse.getJSONObject("Payload");

                    paymentMethods = payloadJsonObject.getJSONObject("Customer").getJSONArray("PaymentMethods");
                } catch (JSONException ex) {
                    // Any parse failure, including a missing Payload, Customer or PaymentMethods
                    // key, is treated as having no saved methods, so the payment method falls back
                    // to cash.
                    paymentMethods = new JSONArray();
                }

                linearLayout_paymentMethod.setVisibility(View.VISIBLE);
                if (paymentMethods == null || paymentMethods.length() == 0) {
                    Utils.defaultPaymentMethod = "Cash";
                    showSelectedPaymentMethod();
                } else {
                    // The first method marked IsDefault sets the icon and text, and the return
                    // stops the search. If none is marked default, the view is left unchanged. A
                    // malformed entry is logged and skipped.
                    for (int i = 0; i < paymentMethods.length(); i++) {
                        try {
                            if (paymentMethods.getJSONObject(i).getBoolean("IsDefault")) {
                                // The icon is picked from a file name in ImageUrl. An unlisted
                                // brand keeps whatever icon was shown before.
                                if (paymentMethods.getJSONObject(i).getString("ImageUrl").contains("visa.png")) {
                                    imageView_paymentMethodIcon.setImageResource(R.drawable.if_visa);
                                } else if (paymentMethods.getJSONObject(i).getString("ImageUrl").contains("mastercard.png")) {
                                    imageView_paymentMethodIcon.setImageResource(R.drawable.if_mastercard);
                                } else if (paymentMethods.getJSONObject(i).getString("ImageUrl").contains("maestro.png")) {
                                    imageView_paymentMethodIcon.setImageResource(R.drawable.if_maestro);
                                } else if (paymentMethods.getJSONObject(i).getString("ImageUrl").contains("jcb.png")) {
                                    imageView_paymentMethodIcon.setImageResource(R.drawable.if_jcb);
                                } else if (paymentMethods.getJSONObject(i).getString("ImageUrl").contains("discover.png")) {
                                    imageView_paymentMethodIcon.setImageResource(R.drawable.if_discover);
                                } else if (paymentMethods.getJSONObject(i).getString("ImageUrl").contains("american_express.png")) {
                                    imageView_paymentMethodIcon.setImageResource(R.drawable.if_amex_american_express);
                                }

                                // The colour is set on both branches because the same TextView is
                                // reused. Without that, an earlier red would stay after a valid
                                // card is chosen.
                                if (paymentMethods.getJSONObject(i).getBoolean("IsExpired")) {
                                    textView_paymentMethodText.setText("**** " + paymentMethods.getJSONObject(i).getString("LastFour") + " [Expired]");
                                    textView_paymentMethodText.setTextColor(Color.RED);
                                } else {
                                    textView_paymentMethodText.setText("**** " + paymentMethods.getJSONObject(i).getString("LastFour"));
                                    textView_paymentMethodText.setTextColor(Color.BLACK);
                                }

                                return;
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    class GetRecentOrdersResultReceiver extends ResultReceiver {

        public GetRecentOrdersResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            try {
                JSONArray ordersJSON;
                String result = resultData.getString("result");
                // As with the payment reply, only the escaped form is parsed. Any other reply is
                // ignored without a message.
                if (!result.equals("") && result.contains("\\")) {
                    // The response is a quoted, escaped JSON string: strip the outer quotes and the backslashes
                    result = result.replaceFirst("\"","");
                    int startIndex = result.lastIndexOf("\"");
                    result = new StringBuilder(result).replace(startIndex, startIndex+1,"").toString().replace("\\","");

                    JSONObject getOrdersResponse = new JSONObject(result);
                    JSONObject payloadJsonObject = getOrdersResponse.getJSONObject("Payload");
                    ordersJSON = payloadJsonObject.getJSONArray("OrderDetail");

                    if (!ordersJSON.equals("null") && ordersJSON.length() != 0) {
                        // Ids are compared as strings against currentOrderId. Every matching entry
                        // opens the order screen. If nothing matches, nothing is shown.
                        for (int i = 0; i < ordersJSON.length(); i++) {
                            if (ordersJSON.getJSONObject(i).getString("Id").equals(Integer.toString(currentOrderId))) {
                                RecentOrdersItem ar = new RecentOrdersItem();
                                ar.setOrderId(ordersJSON.getJSONObject(i).getString("Id"));
                                ar.setFromLocation(ordersJSON.getJSONObject(i).getString("FromLocation"));
                                ar.setFromLocationPostcode(ordersJSON.getJSONObject(i).getString("FromLocationPostcode"));
                                ar.setFromLocationLatLong(ordersJSON.getJSONObject(i).getString("FromLocationLatLong"));
                                ar.setToLocation(ordersJSON.getJSONObject(i).getString("ToLocation"));
                                ar.setToLocationPostcode(ordersJSON.getJSONObject(i).getString("ToLocationPostcode"));
                                ar.setToLocationLatLong(ordersJSON.getJSONObject(i).getString("ToLocationLatLong"));
                                ar.setDateTime(ordersJSON.getJSONObject(i).getString("PickupTime"));
                                ar.setTotalPrice(ordersJSON.getJSONObject(i).getString("TotalPrice"));
                                ar.setState(ordersJSON.getJSONObject(i).getString("State"));
                                ar.setRating(ordersJSON.getJSONObject(i).getString("Rating"));
                                ar.setPaymentType(ordersJSON.getJSONObject(i).getString("PaymentType"));
                                ar.setRecurringId(ordersJSON.getJSONObject(i).getString("RecurringId"));

                                // Several server states share one label, for example NotAllocated,
                                // NoDrivers and Hold all show as Allocating. A state not listed
                                // here leaves the display name unset.
                                switch (ar.getState()) {
                                    case "NotAllocated":
                                        ar.setStateDisplayName("Allocating");
                                        break;
                                    case "Allocated":
                                        ar.setStateDisplayName("Allocated");
                                        break;
                                    case "NoDrivers":
                                        ar.setStateDisplayName("Allocating");
                                        break;
                                    case "Hold":
                                        ar.setStateDisplayName("Allocating");
                                        break;
                                    case "InProgress":
                                        ar.setStateDisplayName("Enroute");
                                        break;
                                    case "Later":
                                        ar.setStateDisplayName("Advanced");
                                        break;
                                    case "Complete":
                                        ar.setStateDisplayName("Completed");
                                        break;
                                    case "Cancelled":
                                        ar.setStateDisplayName("Cancelled");
                                        break;
                                    case "Missed":
                                        ar.setStateDisplayName("No Drivers");
                                        break;
                                    case "NoShow":
                                        ar.setStateDisplayName("No Show");
                                        break;
                                }

                                Intent data = new Intent();
                                data.putExtra("orderId", ar.getOrderId());
                                data.putExtra("fromLocation", ar.getFromLocation());
                                data.putExtra("fromLocationPostcode", ar.getFromLocationPostcode());
                                data.putExtra("fromLocationLatLong", ar.getFromLocationLatLong());
                                data.putExtra("toLocation", ar.getToLocation());
                                data.putExtra("toLocationPostcode", ar.getToLocationPostcode());
                                data.putExtra("toLocationLatLong", ar.getToLocationLatLong());
                                data.putExtra("orderState", ar.getState());
                                data.putExtra("rating", ar.getRating());
                                data.putExtra("totalPrice", ar.getTotalPrice());
                                data.putExtra("paymentType", ar.getPaymentType());
                                data.putExtra("recurringId", ar.getRecurringId());
                                // Both the confirm path and the recent-orders path mark the opened
                                // order as currently ongoing.
                                data.putExtra("isCurrentlyOngoing", true);

                                goToOrderActivity(data);
                            }
                        }
                    } else {
                        Toast.makeText(MainActivity.this, "No recent order available yet.", Toast.LENGTH_SHORT).show();
                    }
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    LinearLayout linearLayout_paymentMethod;

    PolylineOptions lineOptions;
    Polyline fromToPolyline;

    class GetGoogleDirectionsResultReceiver extends ResultReceiver {
        public GetGoogleDirectionsResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String result = resultData.getString("result");
            // The JSON is parsed off the main thread in doInBackground. onPostExecute then draws
            // on the main thread, which the map requires.
            ParserTask parserTask = new ParserTask();
            parserTask.execute(result);
        }
    }

    /**
     * Turns a directions reply into lists of lat/lng points, one list per route, then draws the
     * route and fits the camera to it.
     */
    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;

            try {
                jObject = new JSONObject(jsonData[0]);
                DirectionsJSONParser parser = new DirectionsJSONParser();

                routes = parser.parse(jObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            ArrayList<LatLng> points = null;
            lineOptions = null;
            MarkerOptions markerOptions = new MarkerOptions();
            LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();

            if (result != null) {
                // Each route overwrites lineOptions and points, so only the last route is drawn
                // and used for the camera bounds.
                for (int i = 0; i < result.size(); i++) {
                    points = new ArrayList<LatLng>();
                    lineOptions = new PolylineOptions();

                    List<HashMap<String, String>> path = result.get(i);

                    for (int j = 0; j < path.size(); j++) {
                        HashMap<String, String> point = path.get(j);

                        // Each point holds lat and lng as strings. A missing or non-numeric value
                        // throws on the main thread.
                        double lat = Double.parseDouble(point.get("lat"));
                        double lng = Double.parseDouble(point.get("lng"));
                        LatLng position = new LatLng(lat, lng);

                        points.add(position);
                    }

                    lineOptions.addAll(points);
                    // The width is in pixels.
                    lineOptions.width(15);
                    lineOptions.color(ContextCompat.getColor(MainActivity.this, R.color.blue));
                }

                // The old route is removed before the new one is added, so the map shows at most
                // one route.
                if (fromToPolyline != null) {
                    fromToPolyline.remove();
                }

                // Catching NullPointerException covers a map that is not ready yet and an empty
                // route list, where lineOptions stays null. In both cases nothing is drawn and the
                // camera does not move.
                try {
                    fromToPolyline = mMap.addPolyline(lineOptions);

                    for (LatLng latLng : points) {
                        latLngBoundsBuilder.include(latLng);
                    }
                    LatLngBounds bounds = latLngBoundsBuilder.build();
                    // The padding is in pixels, so the route keeps a 150 px margin from every edge
                    // of the map.
                    int padding = (int) 150;
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                    mMap.animateCamera(cu);
                } catch (NullPointerException ex) {

                }
            }
        }
    }

    class GetTimelyBookingSettingsResultReceiver extends ResultReceiver {
        public GetTimelyBookingSettingsResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (dlg != null) {
                dlg.dismiss();
            }

            try {
                JSONObject payloadJsonObject;
                String result = resultData.getString("result");
                // The response is a quoted, escaped JSON string: strip the outer quotes and the backslashes
                result = result.replaceFirst("\"","");
                int startIndex = result.lastIndexOf("\"");
                result = new StringBuilder(result).replace(startIndex, startIndex+1,"").toString().replace("\\","");

                JSONObject responseJSON = new JSONObject(result);
                payloadJsonObject = responseJSON.getJSONObject("Payload");
                // The settings are stored in Utils before the price for duration 0 is calculated.
                // The spinner is only hidden and the panel only shown on success. A JSON failure
                // leaves the spinner visible.
                Utils.getTimelyBookingSettingsPayload = new Gson().fromJson(payloadJsonObject.toString(), GetTimelyBookingSettingsPayload.class);

                calculateTimelyPrice(0);

                progressBar_timelyBooking.setVisibility(View.GONE);
                linearLayout_timelyBookingInner.setVisibility(View.VISIBLE);

            } catch (JSONException ex) {

            }
        }
    }

    class ConfirmBookingResultReceiver extends ResultReceiver {

        public ConfirmBookingResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (dlg != null) {
                dlg.dismiss();
            }

            String result = resultData.getString("result");
            // This local orderId comes from the reply bundle and hides the field of the same name.
            String orderId = resultData.getString("orderId");
            // Every quote is removed before the comparison, so the reply must read exactly Booking
            // received to open the order. Any other reply is only shown as a toast.
            result = result.replace("\"", "");
            Toast.makeText(MainActivity.this, result, Toast.LENGTH_SHORT).show();

            if (result.equals("Booking received")) {
                Intent data = new Intent();
                data.putExtra("orderId", orderId);
                data.putExtra("fromLocation", pickupLocationAddress);
                data.putExtra("fromLocationPostcode", pickupLocationPostcode);
                data.putExtra("fromLocationLatLong", pickupLocationLatLong);
                data.putExtra("toLocation", dropoffLocationAddress);
                data.putExtra("toLocationPostcode", dropoffLocationPostcode);
                data.putExtra("toLocationLatLong", dropoffLocationLatLong);
                data.putExtra("paymentType", paymentMethod);
                data.putExtra("isCurrentlyOngoing", true);

                // The extras are copied from the current pickup and dropoff fields before
                // restoreScreen runs.
                goToOrderActivity(data);
                restoreScreen();
            }
        }
    }
}
