package com.galsalin.passengerapp.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.fragments.DatePickerFragment;
import com.galsalin.passengerapp.fragments.DateTimePickerFragment;
import com.galsalin.passengerapp.fragments.FindAddressFragment;
import com.galsalin.passengerapp.fragments.TimePickerFragment;
import com.galsalin.passengerapp.fragments.TimelyBookingDurationDialogFragment;
import com.galsalin.passengerapp.services.GetNewRegistrationIDService;
import com.galsalin.passengerapp.services.RegisterPushNotificationClient;
import com.galsalin.passengerapp.utils.Utils;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements OnMapReadyCallback, ActivityCompat.OnRequestPermissionsResultCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        FindAddressFragment.OnResultAddressSelectedListener,
        DatePickerFragment.OnDateSelectedListener, TimePickerFragment.OnTimeSelectedListener,
        DateTimePickerFragment.OnDateTimeSelectedListener, TimelyBookingDurationDialogFragment.OnTimelyBookingDurationDialogFragmentInteractionListener {


    Toolbar toolbar;

    ImageButton imageButton_checkOrderAvailability;

    LinearLayout linearLayout_pickupDropoffLocation;

    LinearLayout linearLayout_generalPickupView;

    LinearLayout linearLayout_advancedPickupDateTime;

    LinearLayout linearLayout_generalDropoffView;

    LinearLayout linearLayout_timelyBooking;

    LinearLayout linearLayout_mainBottom;

    View horizontalScrollView_mainHSV;

    RelativeLayout relativeLayout_fullLosenge;

    ImageView imageView_lozenge_mini;

    RelativeLayout relativeLayout_mainAddressBar;

    ImageButton imageButton_setPickupDateTime;

    EditText editText_noteToDriver;

    LinearLayout linearLayout_noteToDriver;

    TextView textView_pickupTime;

    TextView textView_dropoffLocationAddress;

    TextView textView_dropoffLocationPostCode;

    TextView textView_timelyBookingDuration;

    TextView textView_timelyBookingPrice;

    LinearLayout linearLayout_paymentMethod;

    TextView textView_paymentMethodText;

    ImageView imageView_paymentMethodIcon;

    LinearLayout linearLayout_mainSelectedDriverInfo;

    ImageView imageView_goToPickupAddress;

    private GetNewRegistrationIDResultReceiver getNewRegistrationIDResultReceiver;
    private ProgressDialog dlg;
    private GoogleMap mMap;
    String FCM_token;

    String registrationId;
    private RegisterPushNotificationClientResultReceiver registerPushNotificationClientResultReceiver;

    private LatLng myCurrentLocationLatLng;
    LatLng pickupLocationLatLng;
    LatLng dropoffLocationLatLng;

    LatLng pickupLocationLatLngActual;
    LatLng dropoffLocationLatLngActual;

    Marker pickupLocationMarker;
    Marker dropoffLocationMarker;

    private int currentPassegerStatus;

    Polyline fromToPolyline;
    PolylineOptions lineOptions;
    boolean isAdvancedJobSet;


    private String dropoffLocationAddress;
    private String dropoffLocationPostcode;
    private String dropoffLocationLatLong;
    private String carType;

    boolean fetchAddressFromCurrentCameraPosition;


    TabHost tabHost;

    int pickupOrdropoffLocation;

    /**
     * Nothing is shown until the timely booking settings have loaded.
     */
    public void calculateTimelyPrice(int minutesBooked) {

        if (Utils.getTimelyBookingSettingsPayload != null) {

            // Zero means no choice has been made yet, so the operator minimum is used. The result
            // is kept in timelyMinutesBooked for later use.
            if (minutesBooked == 0)
                timelyMinutesBooked = Utils.getTimelyBookingSettingsPayload.getOperatorTimelyBookingSetting().getMinBookingTime();
            else
                timelyMinutesBooked = minutesBooked;

            // Integer division drops any partial block, e.g. 150 minutes with 60-minute blocks
            // gives 2 blocks. Block duration must be non-zero.
            int numOfBlocks = timelyMinutesBooked / Utils.getTimelyBookingSettingsPayload.getOperatorTimelyBookingSetting().getBlockDuration();
            double TimelyBookingPrice = numOfBlocks * Utils.getTimelyBookingSettingsPayload.getOperatorTimelyBookingSetting().getPerBlockPrice();

            for (int i = 0; i < Utils.getTimelyBookingSettingsPayload.getOperatorTimelyBookingRateUplifts().size(); i++) {

                // carType must be set before this runs, because equals is called on it.
                if (carType.equals(Utils.getTimelyBookingSettingsPayload.getOperatorTimelyBookingRateUplifts().get(i).getVehicleType())
                        && (Utils.getTimelyBookingSettingsPayload.getOperatorTimelyBookingRateUplifts().get(i).getUpliftPercent() != null)) {

                    // Only the first vehicle type that matches and has a non-null percent is
                    // applied, once, because of the break. For example, 30 with a 20 percent
                    // uplift gives 36.
                    TimelyBookingPrice += Utils.getTimelyBookingSettingsPayload.getOperatorTimelyBookingRateUplifts().get(i).getUpliftPercent() * TimelyBookingPrice / 100d;
                    break;
                }

            }


            String minBookingTimeStr;

            // The unit follows the block duration, not the booked minutes. With 60-minute blocks,
            // 150 booked minutes shows "2 hours" because of integer division.
            if ((Utils.getTimelyBookingSettingsPayload.getOperatorTimelyBookingSetting().getBlockDuration() % (24 * 60)) == 0)
                minBookingTimeStr = (timelyMinutesBooked / (24 * 60)) + " days";
            else if ((Utils.getTimelyBookingSettingsPayload.getOperatorTimelyBookingSetting().getBlockDuration() % 60) == 0)
                minBookingTimeStr = (timelyMinutesBooked / 60) + " hours";
            else
                minBookingTimeStr = timelyMinutesBooked + " minutes";


            String minBookingDistanceStr;

            // The per-block allowed distance is in miles and is converted only for operators that
            // use Km.
            if (Utils.getTimelyBookingSettingsPayload.getOperatorUnit().equalsIgnoreCase("Km")) {

                double rawDistance = numOfBlocks * Utils.getTimelyBookingSettingsPayload.getOperatorTimelyBookingSetting().getPerBlockAllowedDistance();
                double distance = Utils.convertDistanceFromMilesToKm(rawDistance);

                // Round up when within 0.2 of the next whole number, e.g. 4.83 becomes 5. A whole
                // value such as 4.0 gives a gap of 0 and stays 4.
                if (Math.ceil(distance) - distance < 0.2d) {
                    distance = Math.ceil(distance);
                }

                // (int)(distance * 100) / 100 uses integer division, so it keeps only the whole
                // part and the test holds only for whole numbers: 5.0 shows as "5 km", while 4.5
                // goes through the formatter.
                if ((int) (distance * 100) / 100 == distance) {
                    minBookingDistanceStr = "(" + (int) distance + " km)";
                } else {
                    minBookingDistanceStr = "(" + Utils.getFromatedValue(distance) + " km)";
                }

            } else {

                // Same whole-number test, but applied to the per-block distance before
                // multiplying, e.g. 2.0 per block × 3 blocks shows "6 miles".
                if ((int) (Utils.getTimelyBookingSettingsPayload.getOperatorTimelyBookingSetting().getPerBlockAllowedDistance() * 100) / 100 == Utils.getTimelyBookingSettingsPayload.getOperatorTimelyBookingSetting().getPerBlockAllowedDistance()) {
                    // The cast binds to the per-block distance only, so the product with
                    // numOfBlocks stays an int.
                    minBookingDistanceStr = "(" + (int) Utils.getTimelyBookingSettingsPayload.getOperatorTimelyBookingSetting().getPerBlockAllowedDistance() * numOfBlocks + " miles)";
                } else {
                    minBookingDistanceStr = "(" + Utils.getFromatedValue(Utils.getTimelyBookingSettingsPayload.getOperatorTimelyBookingSetting().getPerBlockAllowedDistance() * numOfBlocks) + " miles)";
                }

            }


            String minBooking = minBookingTimeStr + " " + minBookingDistanceStr;

            textView_timelyBookingDuration.setText(minBooking);
            textView_timelyBookingPrice.setText(this.getResources().getString(R.string.currency_sign) + Utils.getFromatedValue(TimelyBookingPrice));
        }
    }


    String paymentReference;

    int timelyMinutesBooked;


    /**
     * The nonce and the Stripe card id share paymentReference. The booking is confirmed straight
     * after either one is set.
     */
    public void postNonceToServer(String nonce) {

        this.paymentReference = nonce;
        confirmBooking();
    }

    public void postStripeCardIdToServer(String cardId) {

        this.paymentReference = cardId;
        confirmBooking();
    }

    private void restoreScreen() {

        linearLayout_pickupDropoffLocation.setVisibility(View.VISIBLE);
        horizontalScrollView_mainHSV.setVisibility(View.VISIBLE);

        tabHost.setCurrentTab(0);

        linearLayout_mainBottom.setVisibility(View.GONE);
        linearLayout_mainSelectedDriverInfo.setVisibility(View.GONE);
        linearLayout_advancedPickupDateTime.setVisibility(View.GONE);
        textView_pickupTime.setVisibility(View.VISIBLE);

        linearLayout_generalPickupView.setClickable(true);
        linearLayout_generalDropoffView.setClickable(true);

        relativeLayout_mainAddressBar.setVisibility(View.VISIBLE);
        imageButton_setPickupDateTime.setImageResource(R.drawable.calendar_white);

        editText_noteToDriver.setText("");
        linearLayout_noteToDriver.setVisibility(View.GONE);

        currentPassegerStatus = 0;

        isAdvancedJobSet = false;
        // Runs the go-to-pickup click handler as if the user had tapped it.
        imageView_goToPickupAddress.callOnClick();

        imageButton_checkOrderAvailability.setVisibility(View.INVISIBLE);

        // lineOptions is cleared only when a route polyline was drawn.
        if (fromToPolyline != null) {
            fromToPolyline.remove();
            lineOptions = null;
        }

        if (pickupLocationMarker != null) {
            pickupLocationMarker.remove();
        }
        if (dropoffLocationMarker != null) {
            dropoffLocationMarker.remove();
        }

        // "Unknown" marks a drop-off that has not been chosen.
        dropoffLocationAddress = "Unknown";
        dropoffLocationPostcode = "Unknown";
        dropoffLocationLatLong = "Unknown";

        textView_dropoffLocationAddress.setText(this.getResources().getString(R.string.emptyDropoffAddress));
        textView_dropoffLocationPostCode.setText("");
        textView_dropoffLocationPostCode.setVisibility(View.GONE);

        pickupLocationLatLng = null;
        dropoffLocationLatLng = null;

        pickupLocationLatLngActual = null;
        dropoffLocationLatLngActual = null;

        // Lets the pickup address follow the camera again after the reset.
        fetchAddressFromCurrentCameraPosition = true;

        if (myCurrentLocationLatLng != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myCurrentLocationLatLng, 16));
        }

    }

    @Override
    public void onBackPressed() {

        // While the booking panel is visible, back resets the screen instead of leaving the
        // activity.
        if (linearLayout_mainBottom.getVisibility() == View.VISIBLE) {
            restoreScreen();
            fetchAddressFromCurrentCameraPosition = true;
            if (myCurrentLocationLatLng != null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myCurrentLocationLatLng, 16));
            }
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Hides the surrounding controls while the map is dragged. The timely bar moves down by its
     * own height plus the scroll view's, because it sits above the scroll view.
     */
    public void mapTouched() {

        toolbar.animate().translationY(-toolbar.getHeight());
        linearLayout_pickupDropoffLocation.animate().translationY(-toolbar.getHeight());

        linearLayout_timelyBooking.animate().translationY(linearLayout_timelyBooking.getHeight() + horizontalScrollView_mainHSV.getHeight());
        horizontalScrollView_mainHSV.animate().translationY(horizontalScrollView_mainHSV.getHeight());

        relativeLayout_fullLosenge.animate().scaleX(0.0f);
        relativeLayout_fullLosenge.animate().scaleY(0.0f);
        // 0 means pickup and shows the green mini marker. Any other value means drop-off and shows
        // red.
        if (pickupOrdropoffLocation == 0) {

            imageView_lozenge_mini.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.losenge_mini_green));
        } else {
            imageView_lozenge_mini.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.losenge_mini_red));
        }

    }

    /**
     * Reverses mapTouched by returning every translation to 0 and the scale to 1.
     */
    public void mapUntouched() {

        toolbar.animate().translationY(0f);
        linearLayout_pickupDropoffLocation.animate().translationY(0f);

        linearLayout_timelyBooking.animate().translationY(0f);
        horizontalScrollView_mainHSV.animate().translationY(0f);

        relativeLayout_fullLosenge.animate().scaleX(1.0f);
        relativeLayout_fullLosenge.animate().scaleY(1.0f);
    }


    private String getFormattedValue(double amountVal) {

        DecimalFormat df = new DecimalFormat("#.##");
        // Always two decimals, e.g. 3.5 gives "3.50" and 7 gives "7.00".
        df.setMinimumFractionDigits(2);

        // The locale may use a comma as the decimal separator. The pattern has no grouping, so
        // every comma here is a decimal mark, e.g. "3,50" becomes "3.50".
        return df.format(amountVal).replace(",", ".");
    }


    private void getGetNewRegistrationID() {

        // getToken may return null before Firebase has generated a token, and that null is stored
        // and sent as is.
        FCM_token = FirebaseInstanceId.getInstance().getToken();

        final SharedPreferences sharedPref = getSharedPreferences("com.galsalin.passengerapp.usercreds", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("FCM_token", FCM_token);
        editor.apply();

        Utils.setFCM_token(FCM_token);

        // Start IntentService to obtain a new registration id for this FCM token.
        Intent intent = new Intent(this, GetNewRegistrationIDService.class);
        // The receiver carries the service's reply back to GetNewRegistrationIDResultReceiver,
        // which then registers for push.
        intent.putExtra("com.galsalin.passengerapp.RECEIVER", getNewRegistrationIDResultReceiver);
        intent.putExtra("token", FCM_token);
        startService(intent);
    }

    private void registerPushNotificationClient() {

        final SharedPreferences sharedPref = getSharedPreferences("com.galsalin.passengerapp.usercreds", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The id is saved before registration is attempted, so it persists even if registration
        // fails.
        editor.putString("pushNotificationRegistrationId", registrationId);
        editor.apply();

        Utils.setPushNotificationRegistrationId(registrationId);

        // Start IntentService to register this client for push notifications.
        Intent intent = new Intent(this, RegisterPushNotificationClient.class);
        intent.putExtra("com.galsalin.passengerapp.RECEIVER", registerPushNotificationClientResultReceiver);
        intent.putExtra("token", FCM_token);
        intent.putExtra("registrationId", registrationId);
        intent.putExtra("username", Utils.getClientId());
        startService(intent);
    }


    class RegisterPushNotificationClientResultReceiver extends ResultReceiver {


        public RegisterPushNotificationClientResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * The result code is ignored, so the dialog closes whether registration worked or not.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            if (dlg != null) {
                dlg.dismiss();
            }

        }
    }


    class GetNewRegistrationIDResultReceiver extends ResultReceiver {


        public GetNewRegistrationIDResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {


            // An empty result means no id was returned, and nothing further happens.
            final String result = resultData.getString("result");

            if (!result.equals("")) {

                try {
                    // Same unwrapping as the card list. A result without quotes makes lastIndexOf
                    // return -1, and the replace call then throws, which the catch below absorbs.
                    String response = result.replaceFirst("\"", "");
                    int i = response.lastIndexOf("\"");
                    response = new StringBuilder(response).replace(i, i + 1, "").toString();
                    response = response.replace("\\", "");

                    registrationId = response;

                    // The id must be stored in the field first, because
                    // registerPushNotificationClient reads it.
                    registerPushNotificationClient();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class GetStripeCardsResultReceiver extends ResultReceiver {


        public GetStripeCardsResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {


            // The dialog is dismissed before parsing so that any outcome clears it.
            if (dlg != null) {
                dlg.dismiss();
            }

            final String result = resultData.getString("result");

            if (!result.equals("")) {

                // Only results with escaped quotes are handled. A result without a backslash
                // leaves the payment panel untouched.
                if (result.contains("\\")) {

                    JSONArray cardsJSONARr;

                    try {
                        // The result is a JSON string wrapped in quotes. Strip the first and last
                        // quote, then every backslash, to get raw JSON.
                        String response = result.replaceFirst("\"", "");
                        int i = response.lastIndexOf("\"");
                        response = new StringBuilder(response).replace(i, i + 1, "").toString();
                        response = response.replace("\\", "");


                        JSONObject getStripeCardsResponseJSON = new JSONObject(response);

                        cardsJSONARr = getStripeCardsResponseJSON.getJSONObject("Payload").getJSONArray("CardArray");


                    } catch (JSONException e) {
                        cardsJSONARr = new JSONArray();
                    }

                    linearLayout_paymentMethod.setVisibility(View.VISIBLE);

                    if (cardsJSONARr != null && cardsJSONARr.length() != 0) {

                        for (int i = 0; i < cardsJSONARr.length(); i++) {

                            try {

                                // Only the first default card sets the icon and text. If no card
                                // is default, the previous display stays, and an unlisted brand
                                // keeps the previous icon.
                                if (cardsJSONARr.getJSONObject(i).getBoolean("IsDefault")) {

                                    if (cardsJSONARr.getJSONObject(i).getString("brand").equalsIgnoreCase("VISA")) {

                                        imageView_paymentMethodIcon.setImageResource(R.drawable.if_visa);

                                    } else if (cardsJSONARr.getJSONObject(i).getString("brand").equalsIgnoreCase("MasterCard")) {

                                        imageView_paymentMethodIcon.setImageResource(R.drawable.if_mastercard);

                                    } else if (cardsJSONARr.getJSONObject(i).getString("brand").equalsIgnoreCase("American Express")) {

                                        imageView_paymentMethodIcon.setImageResource(R.drawable.if_amex_american_express);

                                    } else if (cardsJSONARr.getJSONObject(i).getString("brand").equalsIgnoreCase("Discover")) {

                                        imageView_paymentMethodIcon.setImageResource(R.drawable.if_discover);

                                    } else if (cardsJSONARr.getJSONObject(i).getString("brand").equalsIgnoreCase("JCB")) {

                                        imageView_paymentMethodIcon.setImageResource(R.drawable.if_jcb);

                                    } else if (cardsJSONARr.getJSONObject(i).getString("brand").equalsIgnoreCase("Maestro")) {

                                        imageView_paymentMethodIcon.setImageResource(R.drawable.if_maestro);
                                    }

                                    if (cardsJSONARr.getJSONObject(i).getBoolean("IsExpired")) {
                                        textView_paymentMethodText.setText("**** " + cardsJSONARr.getJSONObject(i).getString("last4") + " [Expired]");
                                        textView_paymentMethodText.setTextColor(Color.RED);
                                    } else {
                                        textView_paymentMethodText.setText("**** " + cardsJSONARr.getJSONObject(i).getString("last4"));
                                        textView_paymentMethodText.setTextColor(Color.BLACK);
                                    }

                                    break;
                                }

                            } catch (JSONException e) {
                                // An entry with a missing field is skipped and the loop goes on to
                                // the next card.
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // With no saved cards, Cash becomes the default payment method.
                        Utils.defaultPaymentMethod = "Cash";
                        showSelectedPaymentMethod();
                    }
                }
            }
        }
    }
}
