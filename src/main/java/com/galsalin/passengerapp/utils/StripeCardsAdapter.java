/*
 * Shows saved payment cards in a RecyclerView and lets the user pick one. Each row gets a brand
 * icon, a masked number and an expiry. A tap records the row's position in selectedCardIdx and
 * passes the card id to the CardPaymentFragment. Because the tap calls notifyDataSetChanged, every
 * visible row rebinds, and onBindViewHolder tints only the row at selectedCardIdx while the others
 * get their saved background back.
 */
package com.galsalin.passengerapp.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.fragments.CardPaymentFragment;

import java.util.Collections;
import java.util.List;

public class StripeCardsAdapter extends RecyclerView.Adapter<StripeCardsAdapter.MyViewHolder> {

    List<PaymentCardsItem> data = Collections.emptyList();
    private LayoutInflater inflater;
    Context context;
     /**
      * Receives the picked card's id through setSelectedCardId on each tap.
      */
     CardPaymentFragment cardPaymentFragment;
    /** The row of the picked card, the only one tinted; -1 while none is picked. */
    private int selectedCardIdx = -1;

    public StripeCardsAdapter(Context context,CardPaymentFragment cardPaymentFragment, List<PaymentCardsItem> data){
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
        this.cardPaymentFragment = cardPaymentFragment;
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.payment_cards_list_item, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }
    class MyViewHolder extends RecyclerView.ViewHolder {
        LinearLayout linearLayout_paymentCardsListItem;
        ImageView cardIcon;
        TextView cardNumber;
        TextView cardExpiration;
        /** The layout's background, given back to a holder reused after the tinted row. */
        Drawable background;

        public MyViewHolder(View itemView) {
            super(itemView);
            linearLayout_paymentCardsListItem = (LinearLayout) itemView.findViewById(R.id.linearLayout_paymentCardsListItem);
            cardIcon = (ImageView) itemView.findViewById(R.id.imageView_cardIcon);
            cardNumber = (TextView) itemView.findViewById(R.id.textView_cardNumber);
            cardExpiration = (TextView) itemView.findViewById(R.id.textView_expiration);
            // Read in the constructor, before any bind has changed the background, so it holds the
            // layout's own background.
            background = linearLayout_paymentCardsListItem.getBackground();
        }
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        final PaymentCardsItem currentItem = data.get(position);
        // Brands match without regard to case, so "visa" and "VISA" both get the Visa icon. An
        // unknown brand clears the icon so that a reused row can't keep the previous card's icon.
        if (currentItem.getCardBrand().equalsIgnoreCase("VISA")){
            holder.cardIcon.setImageResource(R.drawable.visa_icon);
        }else if (currentItem.getCardBrand().equalsIgnoreCase("MasterCard")){
            holder.cardIcon.setImageResource(R.drawable.mastercard_icon);
        }else if (currentItem.getCardBrand().equalsIgnoreCase("American Express")){
            holder.cardIcon.setImageResource(R.drawable.american_express_icon);
        }else if (currentItem.getCardBrand().equalsIgnoreCase("Discover")){
            holder.cardIcon.setImageResource(R.drawable.discover_icon);
        }else {
            holder.cardIcon.setImageDrawable(null);
        }
        // Only the last four digits are shown, behind three fixed masked groups.
        holder.cardNumber.setText("**** **** **** "+currentItem.getCardNumberLast4());
        holder.cardExpiration.setText(currentItem.getMonth()+ " / "+ currentItem.getYear());
        // Both branches are needed because holders are reused: a holder that showed the tinted row
        // must get its plain background back when it is bound to another position.
        if (position == selectedCardIdx){
            holder.linearLayout_paymentCardsListItem.setBackgroundColor(Color.parseColor("#cccccc"));
        }else {
            holder.linearLayout_paymentCardsListItem.setBackground(holder.background);
        }
        holder.linearLayout_paymentCardsListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped row is tinted, the one picked before loses its tint, and its card id
                // is passed to the fragment as the selection.
                v.setBackgroundColor(Color.parseColor("#cccccc"));
                // position is the value captured when this row was bound, and it becomes the index
                // that the rebind after notifyDataSetChanged tints.
                selectedCardIdx = position;
                notifyDataSetChanged();
                cardPaymentFragment.setSelectedCardId(currentItem.getCardId());
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count follows the list's current size.
        return data.size();
    }
}
