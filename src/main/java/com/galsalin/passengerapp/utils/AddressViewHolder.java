/*
 * Holds the views of one address search result row. Each view is looked up once when the holder is
 * built, so binding only sets the text and a click listener.
 */
package com.galsalin.passengerapp.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsalin.passengerapp.R;

public class AddressViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout linearLayout_addressesSearchResultsListItem;
    public TextView textView_address;

    /**
     * The casts assume the inflated layout has these ids as a LinearLayout and a TextView.
     */
    public AddressViewHolder(View itemView) {

        super(itemView);

        linearLayout_addressesSearchResultsListItem = (LinearLayout) itemView.findViewById(R.id.linearLayout_addressesSearchResultsListItem);
        textView_address = (TextView) itemView.findViewById(R.id.textView_address);
    }
}
