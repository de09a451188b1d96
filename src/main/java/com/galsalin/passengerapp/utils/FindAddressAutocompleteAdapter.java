/*
 * Lists Address results as rows of their joined address lines and reports the tapped row's
 * position to a listener given at construction. It keeps the caller's list itself, so after
 * changing that list the caller must notify the adapter.
 */
package com.galsalin.passengerapp.utils;

import android.content.Context;
import android.location.Address;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsalin.passengerapp.R;

import java.util.Collections;
import java.util.List;

public class FindAddressAutocompleteAdapter extends RecyclerView.Adapter<AddressViewHolder> {

    // Callback for address item clicks
    public interface AddressListOnItemClickListener {

        /**
         * Receives the adapter position of the tapped row.
         */
        void AddressListOnItemClickListener(int position);
    }

    AddressListOnItemClickListener addressListOnItemClickListener;
    List<Address> addresses = Collections.emptyList();
    Context context;
    LayoutInflater inflater;

    // Constructor
    public FindAddressAutocompleteAdapter(Context context, List<Address> addresses, AddressListOnItemClickListener listener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.addresses = addresses;
        addressListOnItemClickListener = listener;
    }

    @Override
    public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.address_search_results_list_item, parent, false);
        AddressViewHolder holder = new AddressViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(AddressViewHolder holder, final int position) {

        final Address currentAddress = addresses.get(position);
        String address = "";
        for (int i = 0; i <= currentAddress.getMaxAddressLineIndex(); i++) {

            address += currentAddress.getAddressLine(i) + " ";
        }

        holder.textView_address.setText(address);

        // Set OnClickListener for linearLayout
        holder.linearLayout_addressesSearchResultsListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reports the position from this bind. The listener must be non-null, or the click
                // throws NullPointerException.
                addressListOnItemClickListener.AddressListOnItemClickListener(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }
}
