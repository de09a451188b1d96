package com.galsalin.passengerapp.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.fragments.DatePickerFragment;
import com.galsalin.passengerapp.fragments.DateTimePickerFragment;
import com.galsalin.passengerapp.fragments.FindAddressFragment;
import com.galsalin.passengerapp.fragments.TimePickerFragment;
import com.galsalin.passengerapp.fragments.TimelyBookingDurationDialogFragment;
import com.galsalin.passengerapp.services.GetGoogleDirectionService;
import com.galsalin.passengerapp.services.GetNearestDriversService;
import com.galsalin.passengerapp.utils.Utils;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements OnMapReadyCallback, ActivityCompat
        .OnRequestPermissionsResultCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, FindAddressFragment
        .OnResultAddressSelectedListener, DatePickerFragment.OnDateSelectedListener, TimePickerFragment
        .OnTimeSelectedListener, DateTimePickerFragment.OnDateTimeSelectedListener, TimelyBookingDurationDialogFragment
        .OnTimelyBookingDurationDialogFragmentInteractionListener {

    private GetGoogleDirectionsResultReceiver getGoogleDirectionsResultReceiver;

    JSONObject lastGetNearestDriversPayloadJsonObject = null;
    private ProgressDialog dlg;

    String orderId;

    TextView textView_ETA;
    TextView textView_estimatedFare;
    TextView textView_pickupTime;
    TextView textView_advancedPickupDate;
    TextView textView_advancedPickupTime;
    TextView textView_noInternetConnection;

    Date currentTimeDate;
    Date pickupTimeDate;

    LatLng dropoffLocationLatLng;
    LatLng dropoffLocationLatLngActual;
    Marker dropoffLocationMarker;
    LatLng pickupLocationLatLng;
    LatLng pickupLocationLatLngActual;
    Marker pickupLocationMarker;

    View horizontalScrollView_mainHSV;
    ImageButton imageButton_checkOrderAvailability;
    LinearLayout linearLayout_generalDropoffView;
    LinearLayout linearLayout_generalPickupView;
    LinearLayout linearLayout_mainBottom;
    LinearLayout linearLayout_paymentMethod;
    LinearLayout linearLayout_timelyBooking;
    ProgressBar progressBar_circle;
    RelativeLayout relativeLayout_mainAddressBar;

    protected String mAddressOutput;
    protected boolean mAddressRequested;
    private GoogleMap mMap;

    boolean isAdvancedJobSet;
    private String pickupLocationLatLong;
    private String dropoffLocationAddress;
    private String dropoffLocationLatLong;
    String paymentMethod;
    String paymentModel;

    /**
     * Receives nearest-driver results, draws the cars, and schedules the next poll 10 seconds
     * later.
     */
    public class GetNearestDriversResultReceiver extends ResultReceiver {
        public GetNearestDriversResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            Log.i("GetNearest", "here");
            // The spinner is hidden on every result, including empty or unparsable ones.
            progressBar_circle.setVisibility(View.GONE);
            imageButton_checkOrderAvailability.setVisibility(View.INVISIBLE);
            String result = resultData.getString("result");
            if (result != null && !result.equals("")) {
                try {
                    // The reply arrives as a quoted JSON string with escaped quotes, and only such
                    // a reply is parsed. For example, "{\"Payload\":{...}}" becomes
                    // {"Payload":{...}}: the first and last quote are dropped and then every
                    // backslash is removed. A reply with no backslash is ignored here.
                    if (result.contains("\\")) {
                        // Strip the outer quotes and escape characters of the JSON string
                        result = result.replaceFirst("\"", "");
                        int lastIdx = result.lastIndexOf("\"");
                        result = new StringBuilder(result)
                                .replace(lastIdx, lastIdx + 1, "").toString()
                                .replace("\\", "");

                        JSONObject result_jsonObject = new JSONObject(result.toString());
                        // The field is replaced only after a successful parse, so a failed or
                        // empty poll leaves the previous payload in place.
                        lastGetNearestDriversPayloadJsonObject = result_jsonObject.getJSONObject("Payload");
                        showCarsOfSelectedType(lastGetNearestDriversPayloadJsonObject);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            } else {
                // The error toast is skipped while the no-internet banner is showing, so the user
                // does not get two messages for the same outage.
                if (textView_noInternetConnection.getVisibility() == View.GONE) {
                    Toast toast = Toast.makeText(MainActivity.this, "Error with getting drivers", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }

            if (!isAdvancedJobSet)
                textView_pickupTime.setVisibility(View.VISIBLE);

            Log.e("CountLatLng", "ResultCount " + resultData.getInt("count") + ": " + resultData.getDouble("latitude",
                    0) + ", " + resultData.getDouble("longitude", 0));

            // Poll for nearest drivers again in 10 seconds
            Intent intent = new Intent(MainActivity.this, GetNearestDriversService.class);
            intent.putExtra("latitude", resultData.getDouble("latitude", 0));
            intent.putExtra("longitude", resultData.getDouble("longitude", 0));
            // Request code 3 with FLAG_CANCEL_CURRENT replaces any earlier pending poll for this
            // service, so only one alarm is scheduled at a time. The poll is rescheduled after
            // every result, success or failure. It reuses the coordinates echoed back in
            // resultData, which default to 0,0 when they are absent.
            PendingIntent pendingIntent = PendingIntent.getService(MainActivity.this, 3, intent, PendingIntent
                    .FLAG_CANCEL_CURRENT);

            final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // From KitKat on, set() may be deferred and batched by the system, so setExact is used
            // to keep the 10000 ms (10 s) interval. RTC_WAKEUP fires even while the device is
            // asleep.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000, pendingIntent);
            }
        }
    }

    /**
     * Handles the order-availability reply: it shows the booking summary, or maps a server error
     * message to a dialog.
     */
    class CheckOrderAvailabilityResultReceiver extends ResultReceiver {
        public CheckOrderAvailabilityResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The progress dialog is dismissed before parsing, so it closes even when parsing
            // throws.
            dlg.dismiss();
            try {
                String result = resultData.getString("result");
                if (result != null && !result.equals("")) {
                    // An escaped reply is a success payload. A reply with no backslash is parsed
                    // as plain JSON carrying an error "message".
                    if (result.contains("\\")) {
                        // Strip the outer quotes and escape characters of the JSON string
                        result = result.replaceFirst("\"", "");
                        int lastIdx = result.lastIndexOf("\"");
                        result = new StringBuilder(result)
                                .replace(lastIdx, lastIdx + 1, "").toString()
                                .replace("\\", "");


                        JSONObject result_jsonObject = new JSONObject(result.toString());
                        JSONObject payloadJsonObject = result_jsonObject.getJSONObject("Payload");
                        orderId = result_jsonObject.getString("OrderId");

                        // The currently chosen locations are copied here. The markers below are
                        // drawn from these copies.
                        pickupLocationLatLngActual = pickupLocationLatLng;
                        dropoffLocationLatLngActual = dropoffLocationLatLng;
                        // Check if this person is an account user
                        if (!payloadJsonObject.getBoolean("AccountActive")) {
                            // The flag is written both to preferences and to Utils.isAccountUser,
                            // so the stored value and the in-memory value agree.
                            SharedPreferences.Editor editor = getSharedPreferences("com.galsalin.passengerapp.usercreds",
                                    MODE_PRIVATE).edit();
                            editor.putBoolean("isAccountUser", false);
                            editor.apply();

                            Utils.isAccountUser = false;
                        } else {
                            SharedPreferences.Editor editor = getSharedPreferences("com.galsalin.passengerapp.usercreds",
                                    MODE_PRIVATE).edit();
                            editor.putBoolean("isAccountUser", true);
                            editor.apply();

                            Utils.isAccountUser = true;

                            if (Utils.defaultPaymentMethod.equals("Account"))
                                Utils.defaultPaymentMethod = "Cash";
                        }

                        // This must run after the block above, which may have changed
                        // Utils.defaultPaymentMethod.
                        paymentMethod = Utils.defaultPaymentMethod;

                        // getString returns the text "null" for a JSON null. That case is tested
                        // first, because getJSONArray would throw on a null value.
                        if (payloadJsonObject.getString("AvailableDrivers").equals("null") || payloadJsonObject
                                .getJSONArray("AvailableDrivers").length() == 0) {

                            // With no drivers available, the booking can continue only when the
                            // date difference exceeds 20 minutes. Otherwise the user is told no
                            // driver is available.
                            if (Utils.getDateDiff(currentTimeDate, pickupTimeDate, TimeUnit.MINUTES) > 20) {

                                // "Unknown" marks a missing dropoff. Directions and the dropoff
                                // marker are added only when a dropoff is known.
                                if (!dropoffLocationLatLong.equals("Unknown")) {
                                    Intent mIntent = new Intent(MainActivity.this, GetGoogleDirectionService.class);
                                    mIntent.putExtra("com.galsalin.passengerapp.RECEIVER", getGoogleDirectionsResultReceiver);
                                    mIntent.putExtra("origin", pickupLocationLatLong);
                                    mIntent.putExtra("dest", dropoffLocationLatLong);
                                    startService(mIntent);

                                    if (pickupLocationLatLngActual != null)
                                        pickupLocationMarker = mMap.addMarker(new MarkerOptions().position
                                                (pickupLocationLatLngActual).icon(BitmapDescriptorFactory
                                                .fromResource(R.drawable.pickup_pin)));
                                    if (dropoffLocationLatLngActual != null)
                                        dropoffLocationMarker = mMap.addMarker(new MarkerOptions().position
                                                (dropoffLocationLatLngActual).icon(BitmapDescriptorFactory
                                                .fromResource(R.drawable.dropoff_pin)));
                                } else {
                                    if (pickupLocationLatLngActual != null)
                                        pickupLocationMarker = mMap.addMarker(new MarkerOptions().position
                                                (pickupLocationLatLngActual).icon(BitmapDescriptorFactory
                                                .fromResource(R.drawable.pickup_pin)));
                                }

                                horizontalScrollView_mainHSV.setVisibility(View.GONE);
                                linearLayout_timelyBooking.setVisibility(View.GONE);
                                linearLayout_mainBottom.setVisibility(View.VISIBLE);
                                relativeLayout_mainAddressBar.setVisibility(View.INVISIBLE);
                                linearLayout_paymentMethod.setVisibility(View.INVISIBLE);

                                linearLayout_generalPickupView.setClickable(false);
                                linearLayout_generalDropoffView.setClickable(false);

                                // In this branch the summary shows the chosen advance date and
                                // time instead of an ETA.
                                textView_ETA.setText("Pickup:  " +
                                        textView_advancedPickupDate.getText() + "  " + textView_advancedPickupTime.getText());

                                // The price stays "0.00" if the price key is missing, and that
                                // hides the fare label below.
                                String price = "0.00";
                                // Without a dropoff only a minimum price can be quoted, so
                                // "MinimumPrice" is read instead of "Price".
                                if (dropoffLocationAddress.equals("Unknown")) {
                                    try {
                                        price = getFormattedValue(Double.valueOf(payloadJsonObject.getString("MinimumPrice")));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    textView_estimatedFare.setText(getResources()
                                            .getString(R.string.minimum_price) + price);
                                } else {
                                    try {
                                        price = getFormattedValue(Double.valueOf(payloadJsonObject.getString("Price")));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    textView_estimatedFare.setText(getResources()
                                            .getString(R.string.estimated_fare) + price);
                                }

                                // The fare is shown only when it is non-zero and the payment model
                                // is not "Timely".
                                if (!price.equals("0.00") && !paymentModel.equals("Timely"))
                                    textView_estimatedFare.setVisibility(View.VISIBLE);
                                else
                                    textView_estimatedFare.setVisibility(View.GONE);

                                showSelectedPaymentMethod();
                            } else {
                                Toast toast = Toast.makeText(MainActivity.this, "Sorry, no " +
                                        "driver is available at the moment.", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            if (!dropoffLocationLatLong.equals("Unknown")) {
                                Intent mIntent = new Intent(MainActivity.this, GetGoogleDirectionService.class);
                                mIntent.putExtra("com.galsalin.passengerapp.RECEIVER", getGoogleDirectionsResultReceiver);
                                mIntent.putExtra("origin", pickupLocationLatLong);
                                mIntent.putExtra("dest", dropoffLocationLatLong);
                                startService(mIntent);

                                if (pickupLocationLatLngActual != null)
                                    pickupLocationMarker = mMap.addMarker(new MarkerOptions().position
                                            (pickupLocationLatLngActual).icon(BitmapDescriptorFactory
                                            .fromResource(R.drawable.pickup_pin)));
                                if (dropoffLocationLatLngActual != null)
                                    dropoffLocationMarker = mMap.addMarker(new MarkerOptions().position
                                            (dropoffLocationLatLngActual).icon(BitmapDescriptorFactory
                                            .fromResource(R.drawable.dropoff_pin)));
                            } else {
                                if (pickupLocationLatLngActual != null)
                                    pickupLocationMarker = mMap.addMarker(new MarkerOptions().position
                                            (pickupLocationLatLngActual).icon(BitmapDescriptorFactory
                                            .fromResource(R.drawable.pickup_pin)));
                            }

                            // ETA is in seconds and is rounded up to whole minutes. For example,
                            // 125 gives 125 / 60 = 2.08, shown as 3 Min; 60 gives 1 Min; 0 gives 0
                            // Min.
                            int minutes = (int) Math.ceil(Double.valueOf(payloadJsonObject.getString("ETA"))/60);

                            textView_pickupTime.setText(String.valueOf(minutes) + " Min");
                            textView_ETA.setText("Estimated time: " + minutes + " Min");

                            // This is the same layout switch as in the advance branch: it hides
                            // the address and vehicle pickers and locks pickup and dropoff
                            // editing.
                            horizontalScrollView_mainHSV.setVisibility(View.GONE);
                            linearLayout_timelyBooking.setVisibility(View.GONE);
                            linearLayout_mainBottom.setVisibility(View.VISIBLE);
                            relativeLayout_mainAddressBar.setVisibility(View.INVISIBLE);
                            linearLayout_paymentMethod.setVisibility(View.INVISIBLE);

                            linearLayout_generalPickupView.setClickable(false);
                            linearLayout_generalDropoffView.setClickable(false);

                            String price = "0.00";
                            if (dropoffLocationAddress.equals("Unknown")) {
                                try {
                                    price = getFormattedValue(Double.valueOf(payloadJsonObject.getString("MinimumPrice")));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                textView_estimatedFare.setText(getResources()
                                        .getString(R.string.minimum_price) + price);
                            } else {
                                try {
                                    price = getFormattedValue(Double.valueOf(payloadJsonObject.getString("Price")));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                textView_estimatedFare.setText(getResources()
                                        .getString(R.string.estimated_fare) + price);
                            }

                            if (!price.equals("0.00") && !paymentModel.equals("Timely"))
                                textView_estimatedFare.setVisibility(View.VISIBLE);
                            else
                                textView_estimatedFare.setVisibility(View.GONE);

                            showSelectedPaymentMethod();
                        }
                    } else {
                        String error_msg;
                        JSONObject result_jsonObject = new JSONObject(result.toString());
                        error_msg = result_jsonObject.getString("message");

                        if (error_msg != null) {
                            // Known server messages are mapped to user-facing text. Several map to
                            // the same generic text, and any other message becomes "Something went
                            // wrong".
                            switch (error_msg) {
                                case "Job not within radius":
                                    error_msg = "Sorry, either the pickup or dropoff address should be within the" +
                                            " operator's service radius.";
                                    break;
                                case "No details found":
                                    error_msg = "Sorry, there are technical issues. Please try again later.";
                                    break;
                                case "Please check your email to validate your account":
                                    error_msg = "Sorry, there are technical issues. Please try again later.";
                                    break;
                                case "Operator Inactive":
                                    error_msg = "Sorry, there are technical issues. Please try again later.";
                                    break;
                                case "Please check your account":
                                    error_msg = "Sorry, there are technical issues. Please try again later.";
                                    break;
                                case "Account not active":
                                    error_msg = "Sorry, but your account has been locked.";
                                    break;
                                default:
                                    error_msg = "Something went wrong";
                                    break;
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            // The dialog cannot be cancelled, so the user must press OK to close
                            // it.
                            builder.setMessage(error_msg).setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(MainActivity.this, "Sorry, " +
                            "something went wrong!", Toast.LENGTH_LONG);
                    toast.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the geocoding result, either as address text or as a parcelled Address.
     */
    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Use the parcelled Address only when no address text was sent.
            mAddressOutput = resultData.getString("com.galsalin.passengerapp.RESULT_DATA_KEY");
            Address address = null;
            if (mAddressOutput == null) {
                address = resultData.getParcelable("com.galsalin.passengerapp.RESULT_DATA_KEY");
            }
            displayAddressOutput(address);

            // Reset.
            mAddressRequested = false;
        }
    }

    /**
     * Forwards the tapped drawer position to selectItem.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

}
