/*
 * Binds a list of country entries to RecyclerView rows showing a flag, a name and a code, and
 * reports a tapped row's entry to a listener. onCreateViewHolder inflates one row layout and the
 * ViewHolder looks up its three child views once; onBindViewHolder fills those views for a
 * position and sets the click handler. The adapter keeps the list reference it was given, so the
 * item count and the bound data follow that list.
 */
package com.galsalin.passengerapp.utils;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.fragments.CountryListFragment;

import java.util.List;

public class MyCountryRecyclerViewAdapter extends RecyclerView.Adapter<MyCountryRecyclerViewAdapter.ViewHolder> {

    private final List<CountryListContent.CountryListItem> mValues;
    private final CountryListFragment.OnListFragmentInteractionListener mListener;

    public MyCountryRecyclerViewAdapter(List<CountryListContent.CountryListItem> items, CountryListFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_country, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Stored on the holder so the click handler, which reads holder.mItem when tapped, reports
        // the entry bound at that moment after the row is reused.
        holder.mItem = mValues.get(position);
        // countryFlag is used as a drawable resource id, resolved with the image view's own
        // context.
        holder.imageView_countryFlag.setImageDrawable(ContextCompat.getDrawable(holder.imageView_countryFlag.getContext(), mValues.get(position).countryFlag));
        holder.textView_countryName.setText(mValues.get(position).countryName);
        holder.textView_countryCode.setText(mValues.get(position).countryCode);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed; taps are then ignored.
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView imageView_countryFlag;
        public final TextView textView_countryName;
        public final TextView textView_countryCode;
        public CountryListContent.CountryListItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            imageView_countryFlag = (ImageView) view.findViewById(R.id.imageView_countryFlag);
            textView_countryName = (TextView) view.findViewById(R.id.textView_countryName);
            textView_countryCode = (TextView) view.findViewById(R.id.textView_countryCode);
        }

        @Override
        public String toString() {
            // Adds the displayed country name to the default holder text for logging and
            // debugging.
            return super.toString() + " '" + textView_countryName.getText() + "'";
        }
    }
}
