/*
 * Loads the passenger's recent orders and shows them in three lists: in progress, future and
 * history. onCreate wires three tab buttons that recolour themselves and switch which RecyclerView
 * is visible, then getRecentorders shows a progress dialog and starts GetRecentOrdersService with
 * a ResultReceiver. The service's reply reaches onReceiveResult, which unwraps and parses the
 * JSON, sorts each order into one list by its state, gives each list its own adapter, and then
 * dismisses the shared dialog. returnResult sends a chosen order back to the calling activity as
 * intent extras and finishes. The class also implements cursor loader callbacks over contacts
 * data, which feed only mAdapter.
 */
package com.galsalin.passengerapp.activities;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.ContactsContract;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.services.GetRecentOrdersService;
import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.RecentOrdersAdapter;
import com.galsalin.passengerapp.utils.RecentOrdersItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentOrdersActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>{

    Toolbar toolbar;
    private Button button_ordersInProgress, button_ordersFuture, button_ordersHistory;
    private RecyclerView recyclerView_recentOrderListInProgress, recyclerView_recentOrderListFuture, recyclerView_recentOrderListHistory;
    /**
     * One adapter per list, created together on each non-empty result; none exists before the
     * first result arrives.
     */
    private RecentOrdersAdapter adapterInProgress, adapterFuture, adapterHistory;
    /**
     * Created in onCreate before getRecentorders runs, because that method puts this receiver into
     * the service intent.
     */
    private GetRecentOrdersResultReceiver getRecentOrdersResultReceiver;

    // This is the Adapter being used to display the list's data.
    SimpleCursorAdapter mAdapter;

    /**
     * Shared by getRecentorders, which creates and shows it, and by onReceiveResult and onDestroy,
     * which both dismiss it.
     */
    ProgressDialog dlg;

    // These are the Contacts rows that we will retrieve.
    static final String[] PROJECTION = new String[] {ContactsContract.Data._ID,
            ContactsContract.Data.DISPLAY_NAME};


    // This is the select criteria.
    static final String SELECTION = "((" + ContactsContract.Data.DISPLAY_NAME + " NOTNULL) AND (" + ContactsContract.Data.DISPLAY_NAME + " != '' ))";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_orders);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // With the up arrow enabled, a tap on it reaches onOptionsItemSelected as
        // android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ImageView imageView_toolbarLogo = (ImageView) toolbar.findViewById(R.id.imageView_toolbarLogo);

        button_ordersInProgress = (Button) findViewById(R.id.button_ordersInProgress);
        button_ordersFuture = (Button) findViewById(R.id.button_ordersFuture);
        button_ordersHistory = (Button) findViewById(R.id.button_ordersHistory);

        // All three tab handlers follow one pattern: the tapped button gets the dark background
        // and button text colour, the other two get white with black text, and only the matching
        // list is made visible. The lists are never rebuilt on a tab change, only shown or hidden.
        button_ordersInProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                button_ordersInProgress.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                button_ordersInProgress.setTextColor(getResources().getColor(R.color.customButtonTextColor));

                button_ordersFuture.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                button_ordersFuture.setTextColor(getResources().getColor(R.color.colorBlack));

                button_ordersHistory.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                button_ordersHistory.setTextColor(getResources().getColor(R.color.colorBlack));

                // The RecyclerView fields are read only when a tab is tapped, so assigning them
                // further down in onCreate is early enough.
                recyclerView_recentOrderListInProgress.setVisibility(View.VISIBLE);
                recyclerView_recentOrderListFuture.setVisibility(View.GONE);
                recyclerView_recentOrderListHistory.setVisibility(View.GONE);
            }
        });

        button_ordersFuture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                button_ordersInProgress.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                button_ordersInProgress.setTextColor(getResources().getColor(R.color.colorBlack));

                button_ordersFuture.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                button_ordersFuture.setTextColor(getResources().getColor(R.color.customButtonTextColor));

                button_ordersHistory.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                button_ordersHistory.setTextColor(getResources().getColor(R.color.colorBlack));

                recyclerView_recentOrderListInProgress.setVisibility(View.GONE);
                recyclerView_recentOrderListFuture.setVisibility(View.VISIBLE);
                recyclerView_recentOrderListHistory.setVisibility(View.GONE);
            }
        });

        button_ordersHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                button_ordersInProgress.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                button_ordersInProgress.setTextColor(getResources().getColor(R.color.colorBlack));

                button_ordersFuture.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                button_ordersFuture.setTextColor(getResources().getColor(R.color.colorBlack));

                button_ordersHistory.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                button_ordersHistory.setTextColor(getResources().getColor(R.color.customButtonTextColor));

                recyclerView_recentOrderListInProgress.setVisibility(View.GONE);
                recyclerView_recentOrderListFuture.setVisibility(View.GONE);
                recyclerView_recentOrderListHistory.setVisibility(View.VISIBLE);
            }
        });

        // A Handler built with no arguments binds to the current thread's looper; onCreate runs on
        // the main thread, so onReceiveResult is posted there, where the toasts and adapter
        // changes must run.
        getRecentOrdersResultReceiver = new GetRecentOrdersResultReceiver(new Handler());
        recyclerView_recentOrderListInProgress = (RecyclerView) findViewById(R.id.recyclerView_recentOrderListInProgress);

        recyclerView_recentOrderListFuture = (RecyclerView) findViewById(R.id.recyclerView_recentOrderListFuture);
        recyclerView_recentOrderListHistory = (RecyclerView) findViewById(R.id.recyclerView_recentOrderListHistory);

        // Runs after the receiver and every RecyclerView field are set, since the reply handler
        // uses both.
        getRecentorders();
    }

    /**
     * Starts one fetch per call and replaces dlg with a new dialog each time.
     */
    private void getRecentorders(){
        dlg = new ProgressDialog(this);
        // The dialog stays up until onReceiveResult or onDestroy dismisses it.
        dlg.setCanceledOnTouchOutside(false);
        dlg.setTitle("Please wait.");
        dlg.setMessage("Receiving your recent orders...");
        dlg.show();

        Intent intent = new Intent(this, GetRecentOrdersService.class);
        // The service reports back by calling send on this receiver; the result Bundle is expected
        // to hold the JSON text under "result".
        intent.putExtra(Constants.RECEIVER, getRecentOrdersResultReceiver);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        // dlg is set by the time onDestroy runs, because onCreate always calls getRecentorders.
        super.onDestroy();
        // A screen closed or rotated while loading takes its dialog along; the late dismiss in
        // onReceiveResult then does nothing.
        dlg.dismiss();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the contacts data table for PROJECTION's two columns, keeping only rows whose
        // display name is neither null nor empty, with no selection arguments and default sort
        // order.
        return new CursorLoader(this, ContactsContract.Data.CONTENT_URI,
                PROJECTION, SELECTION, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands the new cursor to the adapter without closing the old one; the loader
        // owns and closes its cursors.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor reference before the loader closes the cursor it handed out.
        mAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()){
            // Treats the toolbar up arrow exactly like the back button; other items go to the
            // superclass.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Packs the chosen order into a result Intent, one extra per field, so the activity that
     * started this one with startActivityForResult receives it. The pickup time, via locations and
     * state display name are not included.
     */
    public void returnResult(RecentOrdersItem recentOrdersItem){
        Intent intent = new Intent();
        intent.putExtra("orderId",recentOrdersItem.getOrderId());
        intent.putExtra("fromLocation",recentOrdersItem.getFromLocation());
        intent.putExtra("fromLocationPostcode", recentOrdersItem.getFromLocationPostcode());
        intent.putExtra("fromLocationLatLong",recentOrdersItem.getFromLocationLatLong());
        intent.putExtra("toLocation",recentOrdersItem.getToLocation());
        intent.putExtra("toLocationPostcode", recentOrdersItem.getToLocationPostcode());
        intent.putExtra("toLocationLatLong",recentOrdersItem.getToLocationLatLong());
        intent.putExtra("orderState", recentOrdersItem.getState());
        intent.putExtra("rating", recentOrdersItem.getRating());
        intent.putExtra("totalPrice", recentOrdersItem.getTotalPrice());
        intent.putExtra("paymentType", recentOrdersItem.getPaymentType());
        intent.putExtra("recurringId", recentOrdersItem.getRecurringId());
        // Always false from this screen, whatever the order's state.
        intent.putExtra("isCurrentlyOngoing", false);
        // RESULT_OK plus finish closes this screen and delivers the intent to the caller's
        // onActivityResult.
        setResult(RESULT_OK, intent);
        finish();
    }

    class GetRecentOrdersResultReceiver extends ResultReceiver {
        public GetRecentOrdersResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Runs once per service reply. An empty result string skips parsing and shows nothing; a
         * reply with zero orders shows a toast and leaves the lists without adapters; otherwise
         * all three lists are filled. A JSONException anywhere in parsing drops the whole reply
         * and shows an error toast. Every path that returns normally ends by dismissing the
         * dialog.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            try {
                String result;

                result = resultData.getString("result");

                if (!result.equals("")) {
                    // Strip the outer quotes and escape characters the service wraps the JSON in
                    result = result.replaceFirst("\"", "");
                    // Example: the text "{\"Payload\":{...}}" wrapped in outer quotes loses its
                    // leading quote from replaceFirst, then its trailing quote found here by
                    // lastIndexOf, then every backslash, leaving {"Payload":{...}} for JSONObject
                    // to parse.
                    int start = result.lastIndexOf("\"");
                    StringBuilder builder = new StringBuilder(result);
                    builder.replace(start,start+1,"");
                    result = builder.toString();
                    // Removes every backslash in the string, not only those before quotes.
                    result = result.replace("\\","");
                    JSONObject jsonObject = new JSONObject(result);
                    // getJSONObject and getJSONArray throw JSONException when the key is missing
                    // or has the wrong type, which sends control to the catch block.
                    JSONObject payloadJsonObject = jsonObject.getJSONObject("Payload");
                    List<RecentOrdersItem> recentOrdersInProgress = new ArrayList<>();
                    List<RecentOrdersItem> recentOrdersFuture = new ArrayList<>();
                    List<RecentOrdersItem> recentOrdersHistory = new ArrayList<>();

                    JSONArray ordersJSON = payloadJsonObject.getJSONArray("OrderDetail");

                    // With zero orders the adapters are not replaced, so any lists from an earlier
                    // reply stay as they were.
                    if (ordersJSON.equals("null") || ordersJSON.length() == 0) {
                        Toast.makeText(RecentOrdersActivity.this, "No recent order available yet.", Toast.LENGTH_SHORT).show();
                    } else {
                        for (int i = 0; i < ordersJSON.length(); i++) {
                            RecentOrdersItem recentOrders = new RecentOrdersItem();

                            // Each getString throws JSONException when its key is absent, so one
                            // incomplete order aborts the whole reply and none of the three lists
                            // are set.
                            recentOrders.setOrderId(ordersJSON.getJSONObject(i).getString("Id"));
                            recentOrders.setFromLocation(ordersJSON.getJSONObject(i).getString("FromLocation"));
                            recentOrders.setFromLocationPostcode((ordersJSON.getJSONObject(i).getString("FromLocationPostcode")));
                            recentOrders.setFromLocationLatLong(ordersJSON.getJSONObject(i).getString("FromLocationLatLong"));
                            recentOrders.setToLocation(ordersJSON.getJSONObject(i).getString("ToLocation"));
                            recentOrders.setToLocationPostcode(ordersJSON.getJSONObject(i).getString("ToLocationPostcode"));
                            recentOrders.setToLocationLatLong(ordersJSON.getJSONObject(i).getString("ToLocationLatLong"));
                            recentOrders.setDateTime(ordersJSON.getJSONObject(i).getString("PickupTime"));
                            recentOrders.setTotalPrice(ordersJSON.getJSONObject(i).getString("TotalPrice"));
                            recentOrders.setState(ordersJSON.getJSONObject(i).getString("State"));
                            recentOrders.setRating(ordersJSON.getJSONObject(i).getString("Rating"));
                            recentOrders.setPaymentType(ordersJSON.getJSONObject(i).getString("PaymentType"));
                            recentOrders.setRecurringId(ordersJSON.getJSONObject(i).getString("RecurringId"));

                            // A second copy of the same order, built by Gson, is used only for its
                            // via locations; its other fields are discarded in favour of the
                            // values set above.
                            RecentOrdersItem temp = new Gson().fromJson(ordersJSON.getJSONObject(i).toString(),RecentOrdersItem.class);

                            recentOrders.setViaLocations(temp.getViaLocations());

                            // Decides both the label shown and the list the order goes into. A
                            // state matching none of the cases leaves the order in no list, so it
                            // is not displayed.
                            switch (recentOrders.getState()){
                                case Constants.ORDER_STATE_NOTALLOCATED:
                                    recentOrders.setStateDisplayName("Allocating");
                                    recentOrdersInProgress.add(recentOrders);
                                    break;

                                case Constants.ORDER_STATE_ALLOCATED:
                                    recentOrders.setStateDisplayName("Allocated");
                                    recentOrdersInProgress.add(recentOrders);
                                    break;

                                // No-drivers and on-hold orders get the same "Allocating" label as
                                // unallocated ones and stay in the in-progress list.
                                case Constants.ORDER_STATE_NODRIVERS:
                                    recentOrders.setStateDisplayName("Allocating");
                                    recentOrdersInProgress.add(recentOrders);
                                    break;

                                case Constants.ORDER_STATE_HOLD:
                                    recentOrders.setStateDisplayName("Allocating");
                                    recentOrdersInProgress.add(recentOrders);
                                    break;

                                case Constants.ORDER_STATE_INPROGRESS:
                                    recentOrders.setStateDisplayName("Enroute");
                                    recentOrdersInProgress.add(recentOrders);
                                    break;

                                // Only orders in the later state go to the future list.
                                case Constants.ORDER_STATE_LATER:
                                    recentOrders.setStateDisplayName("Advanced");
                                    recentOrdersFuture.add(recentOrders);
                                    break;

                                case Constants.ORDER_STATE_COMPLETE:
                                    recentOrders.setStateDisplayName("Completed");
                                    recentOrdersHistory.add(recentOrders);
                                    break;

                                case Constants.ORDER_STATE_CANCELLED:
                                    recentOrders.setStateDisplayName("Cancelled");
                                    recentOrdersHistory.add(recentOrders);
                                    break;

                                // Missed orders are labelled "No Drivers" and go to history along
                                // with completed, cancelled and no-show orders.
                                case Constants.ORDER_STATE_MISSED:
                                    recentOrders.setStateDisplayName("No Drivers");
                                    recentOrdersHistory.add(recentOrders);
                                    break;

                                case Constants.ORDER_STATE_NOSHOW:
                                    recentOrders.setStateDisplayName("No Show");
                                    recentOrdersHistory.add(recentOrders);
                                    break;
                            }
                        }

                        // Each adapter wraps the list built above; fresh adapters replace any
                        // earlier ones on every reply that has orders.
                        adapterInProgress = new RecentOrdersAdapter(RecentOrdersActivity.this, recentOrdersInProgress);
                        adapterFuture = new RecentOrdersAdapter(RecentOrdersActivity.this, recentOrdersFuture);
                        adapterHistory = new RecentOrdersAdapter(RecentOrdersActivity.this, recentOrdersHistory);

                        recyclerView_recentOrderListInProgress.setAdapter(adapterInProgress);
                        recyclerView_recentOrderListFuture.setAdapter(adapterFuture);
                        recyclerView_recentOrderListHistory.setAdapter(adapterHistory);

                        // A RecyclerView shows no items without a layout manager, so each list
                        // gets its own vertical LinearLayoutManager.
                        recyclerView_recentOrderListInProgress.setLayoutManager(new LinearLayoutManager(RecentOrdersActivity.this));
                        recyclerView_recentOrderListFuture.setLayoutManager(new LinearLayoutManager(RecentOrdersActivity.this));
                        recyclerView_recentOrderListHistory.setLayoutManager(new LinearLayoutManager(RecentOrdersActivity.this));
                    }
                }

            } catch (JSONException ex) {
                // Only JSON errors are caught here; the toast is the user's only sign that the
                // reply was dropped.
                ex.printStackTrace();
                Toast.makeText(RecentOrdersActivity.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            }

            // Reached after success, an empty result, zero orders and a caught JSONException, so
            // the dialog closes in each of those cases.
            dlg.dismiss();
        }
    }
}
