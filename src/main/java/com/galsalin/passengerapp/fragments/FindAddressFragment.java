/*
 * Shows a frameless full-screen dialog where the user picks an address in one of two ways. In the
 * first, a Places autocomplete field resolves the chosen prediction by place id into a Place and
 * hands it to the host activity. In the second, a search box is geocoded off the main thread into
 * a tappable list of up to five addresses. newInstance stores the direction code, API client,
 * bounds and context in static fields, so it must run before the fragment is shown. onAttach
 * requires the host to implement OnResultAddressSelectedListener. The keyboard opens when the view
 * is built and is hidden before each dismissal.
 */
package com.galsalin.passengerapp.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.utils.FindAddressAutocompleteAdapter;
import com.galsalin.passengerapp.utils.FlavourConstants;
import com.galsalin.passengerapp.utils.PlaceAutocompleteAdapter;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class FindAddressFragment extends DialogFragment implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener{

    /**
     * Host activity cast in onAttach; it receives the direction code with either a resolved Place
     * or null.
     */
    OnResultAddressSelectedListener mCallback;
    LinearLayout linearLayout_general;

    /**
     * Set in onAttach and used as the context for the autocomplete adapter and the
     * connection-failure toast.
     */
    private static FragmentActivity mActivity;

    private static LatLngBounds mLatLngBounds;

    private static Context mContext;

    Button button_findAddressFreeDrive;
    Button button_findAddresses;

    EditText editText_searchAddresses;
    private RecyclerView recyclerView_addressSearchResults;
    private FindAddressAutocompleteAdapter findAddressAutocompleteAdapter;
    FindAddressAutocompleteAdapter.AddressListOnItemClickListener addressListOnItemClickListener;

    View view_freeDriveDivider;
    private TextView textView_findAddressTitle;

    List<Address> mAddresses;

    /**
     * Direction code: 0 means pickup, 1 means dropoff, and any other value means a plain address.
     * Because it is static, each newInstance call overwrites it for every instance.
     */
    private static int fromOrToOrNone;

    protected static GoogleApiClient mGoogleApiClient;
    private PlaceAutocompleteAdapter mAdapter;
    private AutoCompleteTextView mAutoCompleteTextView;

    private String TAG = "msg";

    private Place selectedPlace;

    /**
     * Assigned in onCreateView; the click and place callbacks depend on it, and they can only fire
     * after the view exists.
     */
    InputMethodManager imm;

    /**
     * The arguments go into static fields rather than an argument Bundle, so the returned fragment
     * carries no state of its own.
     */
    public static FindAddressFragment newInstance(Context context, int fromORtoORnone,
                                                  GoogleApiClient googleApiClient, LatLngBounds latLngBounds) {
        FindAddressFragment fragment = new FindAddressFragment();

        fromOrToOrNone = fromORtoORnone;
        mGoogleApiClient = googleApiClient;
        mLatLngBounds = latLngBounds;
        mContext = context;
        return fragment;
    }

    public FindAddressFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
          // A frameless style with a light Holo theme, so the layout fills the window instead of
          // sitting in a dialog box.
          setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_find_address, container, false);

        linearLayout_general = (LinearLayout) view.findViewById(R.id.linearLayout_general);

        recyclerView_addressSearchResults = (RecyclerView) view.findViewById(R.id.recyclerView_addressSearchResults);
        // On the first view creation the field is still null, so the list has no adapter until a
        // search returns results.
        recyclerView_addressSearchResults.setAdapter(findAddressAutocompleteAdapter);
        recyclerView_addressSearchResults.setLayoutManager(new LinearLayoutManager(mContext));

        // Tapping a geocoded result hides the keyboard and closes the dialog; the host is not
        // called from here.
        addressListOnItemClickListener = new FindAddressAutocompleteAdapter.AddressListOnItemClickListener() {
            @Override
            public void AddressListOnItemClickListener(int itemPosition) {
                imm.hideSoftInputFromWindow(mAutoCompleteTextView.getWindowToken(), 0);

                dismiss();
            }
        };

//        a geocoder
        final Geocoder geoCoder = new Geocoder(mContext, getCurrentLocale());

        editText_searchAddresses = (EditText) view.findViewById(R.id.editText_searchAddresses);
        button_findAddresses = (Button) view.findViewById(R.id.button_findAddresses);
        button_findAddresses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The geocoder may go to the network, so it is asked off the main thread and the
                // list is replaced on the main thread when it answers.
                new AsyncTask<String, Void, List<Address>>() {
                    @Override
                    protected List<Address> doInBackground(String... name) {
                        try {
                            // name[0] is the search-box text passed to execute. At most five
                            // matches are requested, limited to the
                            // FlavourConstants.placeSearchBounds rectangle given as its lower-left
                            // and then upper-right latitude and longitude.
                            return geoCoder.getFromLocationName(name[0], 5,
                                    FlavourConstants.placeSearchBounds.southwest.latitude,
                                    FlavourConstants.placeSearchBounds.southwest.longitude,
                                    FlavourConstants.placeSearchBounds.northeast.latitude,
                                    FlavourConstants.placeSearchBounds.northeast.longitude);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A network or I/O failure yields null, which onPostExecute reads as
                            // nothing to show.
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(List<Address> addresses) {
                        // On failure the previous results stay on screen unchanged.
                        if (addresses == null) {
                            return;
                        }
                        mAddresses = addresses;
                        // Each successful search builds a fresh adapter rather than updating the
                        // old one, so three returned addresses give exactly three rows.
                        findAddressAutocompleteAdapter = new FindAddressAutocompleteAdapter(mContext, addresses,
                                addressListOnItemClickListener);
                        recyclerView_addressSearchResults.setAdapter(findAddressAutocompleteAdapter);
                        recyclerView_addressSearchResults.setLayoutManager(new LinearLayoutManager(mContext));
                    }
                }.execute(editText_searchAddresses.getText().toString());
            }
        });

        button_findAddressFreeDrive = (Button) view.findViewById(R.id.button_findAddressFreeDrive);
        button_findAddressFreeDrive.setOnClickListener(this);

        view_freeDriveDivider = (View) view.findViewById(R.id.view_freeDriveDivider);

        textView_findAddressTitle = (TextView) view.findViewById(R.id.textView_findAddressTitle);

        // The free-drive button and its divider stay visible only for code 1 (dropoff); codes 0
        // and anything else hide both.
        if (fromOrToOrNone == 0) {  // from
            textView_findAddressTitle.setText("Pickup Address:");
            button_findAddressFreeDrive.setVisibility(View.GONE);
            view_freeDriveDivider.setVisibility(View.GONE);
        }
        else if (fromOrToOrNone == 1) {  // to
            textView_findAddressTitle.setText("Dropoff Address:");
        }
        else {
            textView_findAddressTitle.setText("Address:");
            button_findAddressFreeDrive.setVisibility(View.GONE);
            view_freeDriveDivider.setVisibility(View.GONE);
        }


        mAutoCompleteTextView = (AutoCompleteTextView)
                view.findViewById(R.id.editText_findAddress);
        mAutoCompleteTextView.setOnItemClickListener(mAutocompleteClickListener);
        // This needs mActivity, which onAttach sets before onCreateView runs. Predictions come
        // through the static API client with mLatLngBounds.
        mAdapter = new PlaceAutocompleteAdapter(mActivity, mGoogleApiClient, mLatLngBounds,
                null);
        mAutoCompleteTextView.setAdapter(mAdapter);



//        then, take focus on search field
        mAutoCompleteTextView.requestFocus();

//        SHOW KEYBOARD
        imm = (InputMethodManager)getActivity().getSystemService(
                getActivity().INPUT_METHOD_SERVICE);

        // The implicit show request is followed by a forced toggle so the keyboard appears as soon
        // as the dialog opens.
        imm.showSoftInput(mAutoCompleteTextView, InputMethodManager.SHOW_IMPLICIT);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        return view;
    }



    /**
     * Listener that handles selections from suggestions from the AutoCompleteTextView that
     * displays Place suggestions.
     * Gets the place id of the selected item and issues a request to the Places Geo Data API
     * to retrieve more details about the place.
     *
     * @see com.google.android.gms.location.places.GeoDataApi#getPlaceById(com.google.android.gms.common.api.GoogleApiClient,
     * String...)
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only the prediction's place id goes to getPlaceById. Its details arrive later in
            // mUpdatePlaceDetailsCallback, so the dialog stays open until then.
            final AutocompletePrediction item = mAdapter.getItem(position);
            final String placeId = item.getPlaceId();
            final CharSequence primaryText = item.getPrimaryText(null);

            Log.i(TAG, "Autocomplete item selected: " + primaryText);

            /*
             Issue a request to the Places Geo Data API to retrieve a Place object with additional
             details about the place.
              */
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(mGoogleApiClient, placeId);
            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);

            Log.i(TAG, "Called getPlaceById to get Place details for " + placeId);
        }
    };

    /**
     * Callback for results from a Places Geo Data API query that passes the first place result
     * to the host activity and closes the dialog.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            // On a failed query the buffer is still released and the dialog stays open, so the
            // user can pick again.
            if (!places.getStatus().isSuccess()) {
                // Request did not complete successfully
                Log.e(TAG, "Place query did not complete. Error: " + places.getStatus().toString());
                places.release();
                return;
            }
            // Get the Place object from the buffer.
            final Place place = places.get(0);

            Log.i(TAG, "Place details received: " + place.getLatLng());

            selectedPlace = place;
            // The host gets the same direction code the dialog was opened with, so it can tell a
            // pickup result from a dropoff result.
            mCallback.OnResultAddressSelected(fromOrToOrNone, place);

            // The buffer is released after the host callback has run with the place taken from it.
            places.release();

            mAutoCompleteTextView.clearFocus();
            imm.hideSoftInputFromWindow(mAutoCompleteTextView.getWindowToken(), 0);
            // The result can arrive after the activity has saved its state, and
            // dismissAllowingStateLoss avoids the exception a plain dismiss would throw then.
            dismissAllowingStateLoss();
        }
    };



    @Override
    public void onClick(View v) {
        // Only the free-drive button is wired to this listener; the search button has its own
        // anonymous listener.
        switch (v.getId()) {
            case R.id.button_findAddressFreeDrive:
                linearLayout_general.clearFocus();

                imm.hideSoftInputFromWindow(button_findAddressFreeDrive.getWindowToken(), 0);

                // The host is told before the dialog closes; pressFreeDriveButton sends the
                // current direction code with a null place.
                pressFreeDriveButton();
                dismiss();
                break;
        }
    }

    private void pressFreeDriveButton() {
        mCallback.OnResultAddressSelected(fromOrToOrNone, null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not an AppCompatActivity throws ClassCastException here, before the
        // listener check below.
        mActivity = (AppCompatActivity) activity;
        try {
            mCallback = (OnResultAddressSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /*
          Called by Google Play services if the connection to the Google API client
          cannot be established.
           */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Failures are logged and shown in a short toast with the error code; nothing is retried
        // here.
        Log.e(TAG, "onConnectionFailed: ConnectionResult.getErrorCode() = "
                + connectionResult.getErrorCode());

        Toast.makeText(mActivity,
                "Could not connect to Google API Client: Error " + connectionResult.getErrorCode(),
                Toast.LENGTH_SHORT).show();
    }

    @TargetApi(Build.VERSION_CODES.N)
    @SuppressWarnings("deprecation")
    public Locale getCurrentLocale(){
        // Gives the geocoder a locale. From API 24 it takes the first entry of the configuration's
        // locale list; older versions read the single deprecated locale field.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return getResources().getConfiguration().getLocales().get(0);
        else
            return getResources().getConfiguration().locale;
    }


    /**
     * Implemented by the host activity. selectedPlace is null when the free-drive button was
     * pressed.
     */
    public interface OnResultAddressSelectedListener {
        void OnResultAddressSelected(int fromORtoORnone, Place selectedPlace);
    }

}
