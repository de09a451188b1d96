/*
 * Shows the user's payment methods (cards plus Cash and Account entries) as rows with an icon, a
 * masked number, an expiry, a default tick and a delete icon. Two adapter-wide indices decide the
 * icons: the row picked as default and the one row in delete mode, each -1 when none. A tap on a
 * row that has not expired sets Utils.defaultPaymentMethod and hands off to the hosting
 * BraintreeActivity. A long press on a card enters delete mode, and the delete icon opens a
 * confirm dialog that asks the activity to delete the card. Each state change calls
 * notifyDataSetChanged, so every row rebinds from those indices.
 */
package com.galsalin.passengerapp.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.activities.BraintreeActivity;

import java.util.Collections;
import java.util.List;

public class BraintreeCardsAdapter extends RecyclerView.Adapter<BraintreeCardsAdapter.MyViewHolder> {

    /**
     * Holds the caller's list itself, not a copy, so a change to that list needs a notify call
     * before the rows show it.
     */
    List<PaymentCardsItem> data = Collections.emptyList();
    Context context;
    private LayoutInflater inflater;
    /**
     * Stays -1 until a row is tapped in this adapter. While it is -1, the tick follows
     * Utils.defaultPaymentMethod and each item's isDefault flag; afterwards only the row at this
     * position gets it.
     */
    private int defaultPaymentMethodIdx = -1;
    /**
     * Position of the single row showing the delete icon, or -1. It is set by a long press on a
     * card and cleared by any tap on a row that has not expired, or by either dialog button.
     */
    private int deleteCardIdx = -1;

    // Constructor
    public BraintreeCardsAdapter(Context context, List<PaymentCardsItem> data) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
    }

    public int getDefaultPaymentMethodIdx() {
        return defaultPaymentMethodIdx;
    }

    /**
     * Setting it does not rebind, so call a notify method for the tick to move.
     */
    public void setDefaultPaymentMethodIdx(int defaultPaymentMethodIdx) {
        this.defaultPaymentMethodIdx = defaultPaymentMethodIdx;
    }

    public int getDeleteCardIdx() {
        return deleteCardIdx;
    }

    public void setDeleteCardIdx(int deleteCardIdx) {
        this.deleteCardIdx = deleteCardIdx;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = inflater.inflate(R.layout.payment_cards_list_item, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {

        // Final so the listeners below can use this item and position. They keep the values from
        // this bind, and every state change rebinds all rows, which refreshes them.
        final PaymentCardsItem currentItem = data.get(position);
        // A reused holder may still show an expired card's red number; only expired cards turn red.
        holder.cardNumber.setTextColor(Color.BLACK);

        // Cash and Account are pseudo-items with no card number or expiry. Both use the cash icon
        // and hide the expiry line, and the brand match ignores case.
        if (currentItem.getCardBrand().equalsIgnoreCase(Constants.Cash) || currentItem.getCardBrand().equalsIgnoreCase(Constants.Account)) {

            if (currentItem.getCardBrand().equalsIgnoreCase(Constants.Cash)) {
                holder.cardIcon.setImageResource(R.drawable.if_cash);
                holder.cardNumber.setText("Cash");
                holder.cardExpiration.setVisibility(View.GONE);
            } else {
                holder.cardIcon.setImageResource(R.drawable.if_cash);
                holder.cardNumber.setText("Account");
                holder.cardExpiration.setVisibility(View.GONE);
            }
        } else {

            // Brand names match ignoring case, e.g. "visa" or "Visa" both take the Visa icon.
            if (currentItem.getCardBrand().equalsIgnoreCase("VISA")) {

                holder.cardIcon.setImageResource(R.drawable.if_visa);

            } else if (currentItem.getCardBrand().equalsIgnoreCase("MasterCard")) {

                holder.cardIcon.setImageResource(R.drawable.if_mastercard);

            }  else if (currentItem.getCardBrand().equalsIgnoreCase("American Express")) {

                holder.cardIcon.setImageResource(R.drawable.if_amex_american_express);

            }  else if (currentItem.getCardBrand().equalsIgnoreCase("Discover")) {

                holder.cardIcon.setImageResource(R.drawable.if_discover);

            }  else if (currentItem.getCardBrand().equalsIgnoreCase("JCB")) {

                holder.cardIcon.setImageResource(R.drawable.if_jcb);

            }  else if (currentItem.getCardBrand().equalsIgnoreCase("Maestro")) {

                holder.cardIcon.setImageResource(R.drawable.if_maestro);

            } else {

                // A brand without an icon shows none, not the icon of the row this holder showed before.
                holder.cardIcon.setImageDrawable(null);
            }

            // Display credit card number on view
            if (currentItem.isExpired()) {
                // For example, last four 1234 on an expired card shows "**** 1234 [Expired]" in
                // red, while a live card shows "**** 1234" in the black set above.
                holder.cardNumber.setText("**** " + currentItem.getCardNumberLast4() + " [Expired]");
                holder.cardNumber.setTextColor(Color.RED);
            } else {
                holder.cardNumber.setText("**** " + currentItem.getCardNumberLast4());
            }

            // Display the expiry on view, which a holder reused from a Cash or Account row has hidden
            holder.cardExpiration.setVisibility(View.VISIBLE);
            if (currentItem.isExpired()) {
                holder.cardExpiration.setTextColor(Color.RED);
            } else {
                // Restores the colours captured in the holder, since a recycled holder may have
                // been painted red for an expired card.
                holder.cardExpiration.setTextColor(holder.cardExpirationColors);
            }
            holder.cardExpiration.setText(currentItem.getMonth() + " / " + currentItem.getYear());
        }

        // Display default payment method tick icon
        holder.imageView_defaultPaymentMethod.setVisibility(View.GONE);
        // Both icons start hidden so a recycled holder never keeps the tick or delete icon of its
        // earlier row; the branches below turn on at most one.
        holder.imageView_deleteCard.setVisibility(View.GONE);
        // Delete mode wins: the row in delete mode shows only the delete icon, never the tick,
        // even when it is the default.
        if (deleteCardIdx != -1 && deleteCardIdx == position) {

            if (deleteCardIdx == position) {

                holder.imageView_defaultPaymentMethod.setVisibility(View.GONE);
                holder.imageView_deleteCard.setVisibility(View.VISIBLE);
            }
        } else if (defaultPaymentMethodIdx == -1) {

            // With no local pick, a Stripe global method ticks the card flagged isDefault, and a
            // Cash or Account global method ticks the matching pseudo-row; e.g. a global Cash
            // ticks only the Cash row.
            if (Utils.defaultPaymentMethod.equals(Constants.Stripe) && currentItem.isDefault()) {
                holder.imageView_defaultPaymentMethod.setVisibility(View.VISIBLE);
            } else if (Utils.defaultPaymentMethod.equals(Constants.Cash) && currentItem.getCardBrand().equalsIgnoreCase(Constants.Cash)) {
                holder.imageView_defaultPaymentMethod.setVisibility(View.VISIBLE);
            } else if (Utils.defaultPaymentMethod.equals(Constants.Account) && currentItem.getCardBrand().equalsIgnoreCase(Constants.Account)) {
                holder.imageView_defaultPaymentMethod.setVisibility(View.VISIBLE);
            }

        } else if (position == defaultPaymentMethodIdx) {

            // After a tap, only the tapped position is ticked, whatever isDefault says.
            holder.imageView_defaultPaymentMethod.setVisibility(View.VISIBLE);
        } else {

            holder.imageView_defaultPaymentMethod.setVisibility(View.GONE);
        }

        // Set onClickListener for linearLayout item view
        holder.linearLayout_paymentCardsListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Check if card is expired
                if (currentItem.isExpired()) {

                    // An expired row is not selected and delete mode stays as it is.
                    Toast.makeText(context, "Sorry, this payment method has expired.", Toast.LENGTH_SHORT).show();
                } else {

                    // Any tap on a row that has not expired ends delete mode, on whichever row it
                    // was.
                    deleteCardIdx = -1;

                    // If we are in the process of deleting the payment card
                    if (holder.imageView_deleteCard.getVisibility() == View.VISIBLE) {

                        // Restore the tick if this item is the default payment method
                        if ((defaultPaymentMethodIdx == -1 && currentItem.isDefault()) || (position == defaultPaymentMethodIdx)) {

                            holder.imageView_defaultPaymentMethod.setVisibility(View.VISIBLE);
                        }
                        // The tap only leaves delete mode; the card is not made the default.
                        notifyDataSetChanged();
                        return;
                    } else {

                        // Stored before the branches below so the rebind at the end ticks this
                        // row.
                        defaultPaymentMethodIdx = position;
                    }

                    // Cash and Account are settled locally and the activity only gets
                    // goBackToMainActivity(null), while a card goes by cardId to
                    // makePaymentMethodDefault. Each cast needs the context to be a
                    // BraintreeActivity, or it throws ClassCastException.
                    if (currentItem.getCardBrand().equals(Constants.Cash)) {

                        Utils.defaultPaymentMethod = Constants.Cash;
                        ((BraintreeActivity) context).goBackToMainActivity(null);
                    } else if (currentItem.getCardBrand().equals(Constants.Account)) {

                        Utils.defaultPaymentMethod = Constants.Account;
                        ((BraintreeActivity) context).goBackToMainActivity(null);
                    } else {

                        Utils.defaultPaymentMethod = Constants.Stripe;
                        ((BraintreeActivity) context).makePaymentMethodDefault(currentItem.cardId);
                    }

                    // Rebinds every row so the tick moves to this position and any delete icon
                    // disappears.
                    notifyDataSetChanged();
                }
            }
        });

        // Set onLongClickListener for linearLayout item view
        holder.linearLayout_paymentCardsListItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // Cash and Account rows cannot enter delete mode; only cards get the delete icon.
                if (!currentItem.getCardBrand().equals(Constants.Cash) && !currentItem.getCardBrand().equals(Constants.Account)) {

                    deleteCardIdx = position;
                    notifyDataSetChanged();
                }

                // Returning true consumes the long press even when it is ignored, so the click
                // listener does not also fire for it.
                return true;
            }
        });

        // Set onClickListener for the delete card item
        holder.imageView_deleteCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // Not cancellable, so the dialog closes only through OK or Cancel, and both clear
                // delete mode and rebind.
                builder.setMessage("Are you sure you want to delete the payment method?")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Cleared before the activity call. This adapter never removes the
                                // item from data itself.
                                deleteCardIdx = -1;

                                ((BraintreeActivity) context).deletePaymentMethod(currentItem.cardId);

                                dialog.dismiss();
                                notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                deleteCardIdx = -1;
                                dialog.dismiss();
                                notifyDataSetChanged();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Cash and Account rows count too, since they are items in the same list.
        return data.size();
    }

    /**
     * An inner, non-static class. Its views are found once per holder.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        LinearLayout linearLayout_paymentCardsListItem;
        ImageView cardIcon;
        ImageView imageView_defaultPaymentMethod;
        ImageView imageView_deleteCard;
        TextView cardNumber;
        TextView cardExpiration;
        /** The layout's expiry colours, given back to a holder reused after an expired card. */
        ColorStateList cardExpirationColors;

        public MyViewHolder(View itemView) {
            super(itemView);

            linearLayout_paymentCardsListItem = (LinearLayout) itemView.findViewById(R.id.linearLayout_paymentCardsListItem);
            cardIcon = (ImageView) itemView.findViewById(R.id.imageView_cardIcon);
            cardNumber = (TextView) itemView.findViewById(R.id.textView_cardNumber);
            cardExpiration = (TextView) itemView.findViewById(R.id.textView_expiration);
            // Read before any bind can recolour the view.
            cardExpirationColors = cardExpiration.getTextColors();
            imageView_defaultPaymentMethod = (ImageView) itemView.findViewById(R.id.imageView_defaultPaymentMethod);
            imageView_deleteCard = (ImageView) itemView.findViewById(R.id.imageView_deleteCard);
            // Both icons start hidden, matching the reset each bind does.
            imageView_defaultPaymentMethod.setVisibility(View.GONE);
            imageView_deleteCard.setVisibility(View.GONE);
        }
    }
}
