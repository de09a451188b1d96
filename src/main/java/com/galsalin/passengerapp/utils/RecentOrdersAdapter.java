/*
 * Binds a list of RecentOrdersItem values to RecyclerView rows. onCreateViewHolder inflates a row,
 * MyViewHolder looks up its views once, and onBindViewHolder then fills each reused holder from
 * the item at its position. Every visibility that a bind sets is set on both branches, so a
 * recycled row keeps no icon, price or via rows from the order it showed before. Tapping a row
 * hands its item to the hosting RecentOrdersActivity through returnResult, so the Context given to
 * the constructor must be that activity.
 */
package com.galsalin.passengerapp.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.activities.RecentOrdersActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class RecentOrdersAdapter extends RecyclerView.Adapter<RecentOrdersAdapter.MyViewHolder> {
    /**
     * The constructor replaces this with the caller's list and keeps that same reference rather
     * than a copy, so getItemCount and each bind read the caller's list as it is at that moment.
     */
    List<RecentOrdersItem> data = Collections.emptyList();
    private LayoutInflater inflater;
    /**
     * Used both for the currency string resource and, on a tap, cast to RecentOrdersActivity.
     */
    Context context;

    public RecentOrdersAdapter(Context context, List<RecentOrdersItem> data){
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent is still
        // passed so the row's layout params are built for it.
        View view = inflater.inflate(R.layout.recent_orders_list_item, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }
    /**
     * Caches each row's views so that findViewById runs once per holder, not on every bind.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView orderId;
        TextView fromLocation;
        TextView toLocation;
        TextView via1Location;
        TextView via2Location;
        TextView via3Location;
        TextView dateTime;
        TextView totalPrice;
        TextView state;
        ImageView imageView_recurringBookingIcon;
         LinearLayout
                 linearLayout_viaAddresses,
                 linearLayout_via1Address,
                 linearLayout_via2Address,
                 linearLayout_via3Address,
                 linearLayout_recentOrdersListItem;
        TextView textView_recentOrdersItemVia1AddressLabel;

        public MyViewHolder(View itemView) {
        super(itemView);
            imageView_recurringBookingIcon = (ImageView) itemView.findViewById(R.id.imageView_recurringBookingIcon);
            orderId = (TextView) itemView.findViewById(R.id.textView_recentOrdersItemOrderId);
            fromLocation = (TextView) itemView.findViewById(R.id.textView_recentOrdersItemFromAddress);

            linearLayout_viaAddresses = (LinearLayout) itemView.findViewById(R.id.linearLayout_viaAddresses);

            linearLayout_via1Address = (LinearLayout) itemView.findViewById(R.id.linearLayout_via1Address);
            linearLayout_via2Address = (LinearLayout) itemView.findViewById(R.id.linearLayout_via2Address);
            linearLayout_via3Address = (LinearLayout) itemView.findViewById(R.id.linearLayout_via3Address);

            textView_recentOrdersItemVia1AddressLabel = (TextView) itemView.findViewById(R.id.textView_recentOrdersItemVia1AddressLabel);
            via1Location = (TextView)itemView.findViewById(R.id.textView_recentOrdersItemVia1Address);
            via2Location = (TextView) itemView.findViewById(R.id.textView_recentOrdersItemVia2Address);
            via3Location = (TextView) itemView.findViewById(R.id.textView_recentOrdersItemVia3Address);

            toLocation = (TextView) itemView.findViewById(R.id.textView_recentOrdersItemToAddress);
            dateTime = (TextView) itemView.findViewById(R.id.textView_recentOrdersItemDateTime);
            totalPrice = (TextView) itemView.findViewById(R.id.textView_recentOrdersItemTotalPrice);
            state = (TextView) itemView.findViewById(R.id.textView_recentOrdersItemState);
            linearLayout_recentOrdersListItem = (LinearLayout)itemView.findViewById(R.id.linearLayout_recentOrdersListItem);

            // Starts hidden, although onBindViewHolder sets the icon again on every bind either
            // way.
            imageView_recurringBookingIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        final RecentOrdersItem currentItem = data.get(position);
        // A recurring id that is null, or the literal text "null", counts as no recurring booking,
        // and the icon is hidden in both cases.
        if (currentItem.getRecurringId() != null && !currentItem.getRecurringId().equals("null")){
            holder.imageView_recurringBookingIcon.setVisibility(View.VISIBLE);
        }else {
            // INVISIBLE rather than GONE keeps the icon's space, so rows with and without it line
            // up the same.
            holder.imageView_recurringBookingIcon.setVisibility(View.INVISIBLE);
        }

        holder.orderId.setText(currentItem.getOrderId());
        holder.fromLocation.setText(currentItem.getFromLocation());
        holder.toLocation.setText(currentItem.getToLocation());


        // Server times are UTC; show them in the device's time zone
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat output;
        output = new SimpleDateFormat("MMM dd, yyyy  hh:mm a");
        output.setTimeZone(TimeZone.getDefault());
        String formattedTime;

        // If the time does not parse, the pickup text is cleared for this bind.
        try {
            // Both formatters are built again on each bind, and the parse uses the UTC one so the
            // formatted result shifts into the device zone.
            Date d = sdf.parse(currentItem.getDateTime());
            formattedTime = output.format(d);
            holder.dateTime.setText("Pickup: "+formattedTime);
        } catch (ParseException e) {
            holder.dateTime.setText("");
        }
        // Completed, later and cancelled orders show the currency sign followed by
        // Utils.getFormattedValue of the parsed price. A price that doesn't parse as a number
        // throws NumberFormatException out of the bind. Any other state hides the price with
        // INVISIBLE, which keeps its space in the row.
        switch (currentItem.getState()) {
            case Constants.ORDER_STATE_COMPLETE:
                holder.totalPrice.setVisibility(View.VISIBLE);
                holder.totalPrice.setText(context.getResources().getString(R.string.currency_sign) + Utils.getFormattedValue(Double.parseDouble(currentItem.getTotalPrice())));
                break;
            case Constants.ORDER_STATE_LATER:
                holder.totalPrice.setVisibility(View.VISIBLE);
                holder.totalPrice.setText(context.getResources().getString(R.string.currency_sign) + Utils.getFormattedValue(Double.parseDouble(currentItem.getTotalPrice())));
                break;
            case Constants.ORDER_STATE_CANCELLED:
                holder.totalPrice.setVisibility(View.VISIBLE);
                holder.totalPrice.setText(context.getResources().getString(R.string.currency_sign) + Utils.getFormattedValue(Double.parseDouble(currentItem.getTotalPrice())));
                break;
            default:
                holder.totalPrice.setVisibility(View.INVISIBLE);
                break;
        }

        // At most three via stops are shown; a list with five vias still shows only the first
        // three. The first via's text is always set and its label starts as "Vias". Only the
        // single-via case changes the label to "Via". For example, two vias leave the label
        // "Vias", show rows 1 and 2, and set row 3 to GONE.
        if (currentItem.getViaLocations().size() > 0){
            holder.linearLayout_viaAddresses.setVisibility(View.VISIBLE);
            holder.via1Location.setText(currentItem.getViaLocations().get(0).Location);
            holder.textView_recentOrdersItemVia1AddressLabel.setText("Vias");

            if (currentItem.getViaLocations().size() == 1){
                holder.textView_recentOrdersItemVia1AddressLabel.setText("Via");
                holder.linearLayout_via2Address.setVisibility(View.GONE);
                holder.linearLayout_via3Address.setVisibility(View.GONE);
            }else if(currentItem.getViaLocations().size() == 2){
                holder.linearLayout_via2Address.setVisibility(View.VISIBLE);
                holder.via2Location.setText(currentItem.getViaLocations().get(1).Location);
                holder.linearLayout_via3Address.setVisibility(View.GONE);
            }else {
                holder.linearLayout_via2Address.setVisibility(View.VISIBLE);
                holder.linearLayout_via3Address.setVisibility(View.VISIBLE);
                holder.via2Location.setText(currentItem.getViaLocations().get(1).Location);
                holder.via3Location.setText(currentItem.getViaLocations().get(2).Location);
            }
        }else {
            // With no vias the whole block is set to GONE, removing its space. Its inner rows keep
            // whatever visibility they last had until a later bind with vias sets them.
            holder.linearLayout_viaAddresses.setVisibility(View.GONE);
        }


        holder.state.setText(currentItem.getStateDisplayName());
        // The listener is replaced on every bind, so a tap returns the item currently bound to
        // this holder. If the context is not a RecentOrdersActivity, the cast throws
        // ClassCastException when the row is tapped.
        holder.linearLayout_recentOrdersListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RecentOrdersActivity) context).returnResult(currentItem);
            }
        });

    }

    @Override
    public int getItemCount() {
        // The row count follows the list's current size, so an empty list shows no rows.
        return data.size();
    }
}
