/*
 * Feeds place suggestions into an autocomplete field. The adapter's Filter passes each constraint
 * to getAutocomplete, which blocks on the Geo Data query and copies the predictions into a list.
 * publishResults then swaps that list in as mResultList. getCount, getItem and getView read only
 * mResultList, so the rows come from the last non-empty answer, or none before the first. The
 * client, bounds and filter given to the constructor are reused for every query.
 */
package com.galsalin.passengerapp.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions for an AutoCompleteTextView: the typed text is sent to the Places Geo Data API,
 * biased towards the given bounds, and each prediction shows its primary and secondary text.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {

    private static final String TAG = "PlaceAutocompleteAdapter";
    /**
     * One span is shared by every row. It is passed to getPrimaryText and getSecondaryText, which
     * apply it to the parts of the prediction that match the typed text.
     */
    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    /**
     * Starts empty, so getCount is 0 before any filtering. publishResults replaces it with a new
     * list and never adds to it.
     */
    private List<AutocompletePrediction> mResultList = new ArrayList<AutocompletePrediction>();
    private GoogleApiClient mGoogleApiClient;
    private LatLngBounds mBounds;
    private AutocompleteFilter mPlaceFilter;

    /**
     * filter may be null for no restriction on the kind of place.
     */
    public PlaceAutocompleteAdapter(Context context, GoogleApiClient googleApiClient,
                                    LatLngBounds bounds, AutocompleteFilter filter) {
        // The two-line system layout supplies both text1 and text2, which getView fills. text1 is
        // also the view ArrayAdapter binds itself.
        super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
        mGoogleApiClient = googleApiClient;
        mBounds = bounds;
        mPlaceFilter = filter;
    }

    @Override
    public int getCount() {
        // Counts mResultList, not ArrayAdapter's own storage, which this class never fills.
        return mResultList.size();
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        return mResultList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the row and puts getItem's toString into text1. The two
        // lines below then overwrite both texts.
        View row = super.getView(position, convertView, parent);
        AutocompletePrediction item = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.getPrimaryText(STYLE_BOLD));
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.getSecondaryText(STYLE_BOLD));
        return row;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built per call. The results it produces end up in the adapter's field,
        // not in the filter.
        return new Filter() {
            /**
             * Runs on a worker thread, so the blocking query is allowed here.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint leaves results at count 0, which publishResults treats as
                // nothing to show.
                if (constraint != null) {
                    List<AutocompletePrediction> predictions = getAutocomplete(constraint);
                    // A failed query returns null and likewise ends at count 0.
                    if (predictions != null) {
                        results.values = predictions;
                        results.count = predictions.size();
                    }
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Example: typing "Kin" with 5 predictions back replaces the list and redraws. An
                // empty or failed answer only calls notifyDataSetInvalidated, and mResultList
                // keeps its earlier contents.
                if (results != null && results.count > 0) {
                    mResultList = (List<AutocompletePrediction>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            /**
             * The text put into the field when a suggestion is picked.
             */
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof AutocompletePrediction) {
                    // getFullText(null) gives the whole description, primary and secondary parts
                    // together, with no styling applied.
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                }
                // Any other value falls back to Filter's default conversion.
                return super.convertResultToString(resultValue);
            }
        };
    }

    /**
     * Returns the predictions for the text, or null when the query failed. The predictions are
     * copied out of the buffer, which is then released.
     */
    private List<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
        // await() blocks until the API answers. The bounds bias the predictions towards that area,
        // and a null filter restricts nothing.
        AutocompletePredictionBuffer autocompletePredictions = Places.GeoDataApi
                .getAutocompletePredictions(mGoogleApiClient, constraint.toString(), mBounds, mPlaceFilter)
                .await();

        Status status = autocompletePredictions.getStatus();
        // The buffer is released on this path too, before returning the null that performFiltering
        // checks for.
        if (!status.isSuccess()) {
            Log.e(TAG, "Error getting autocomplete prediction API call: " + status.toString());
            autocompletePredictions.release();
            return null;
        }

        List<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
        // The buffer is iterable, so predictions are added in the buffer's order.
        for (AutocompletePrediction prediction : autocompletePredictions) {
            predictions.add(prediction);
        }
        // Released only after the loop, since iterating reads from the buffer.
        autocompletePredictions.release();
        return predictions;
    }
}
