/*
 * Lets the user choose a saved Stripe card or add a new one, then passes the chosen card id to
 * MainActivity. onCreateView wires the buttons and calls getStripeCards at once. getStripeCards
 * shows a progress dialog and starts GetStripeCardsService with GetStripeCardsReceiver, which
 * parses the returned JSON into PaymentCardsItem rows for a StripeCardsAdapter. Adding a card runs
 * form validation, then Stripe tokenisation, then AddStripeCardService, and AddStripeCardReceiver
 * reloads the list afterwards. The dlg field holds whichever progress dialog is current. cardId is
 * set through setSelectedCardId and read by the select button.
 */
package com.galsalin.passengerapp.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.braintreepayments.cardform.view.CardForm;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.activities.MainActivity;
import com.galsalin.passengerapp.services.AddStripeCardService;
import com.galsalin.passengerapp.services.GetStripeCardsService;
import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.PaymentCardsItem;
import com.galsalin.passengerapp.utils.StripeCardsAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A {@link DialogFragment} for listing, adding and selecting Stripe cards.
 * Use the {@link CardPaymentFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CardPaymentFragment extends DialogFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * cardNumber, month, year and cvv are copied from the form just before addCard runs, and
     * addCard reads them, so they must be filled first. cardId stays null until a card is
     * selected.
     */
    String cardId, cardNumber, month, year, cvv;
    CardForm cardForm_addCardForm;
    LinearLayout linearLayout_addNewCard;
    Button button_addNewCard, button_addCard, button_cancelAddCard, button_selectCard;
    RecyclerView recyclerView_cardList;
    AddStripeCardReceiver addStripeCardReceiver;
    GetStripeCardsReceiver getStripeCardsReceiver;
    private StripeCardsAdapter adapter;
    /**
     * Shared by both flows. addCard and getStripeCards each replace it with a new dialog, and each
     * receiver dismisses whatever it holds when its result arrives.
     */
    ProgressDialog dlg;


    public CardPaymentFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @param activity Activity that shows the dialog. The selected card id goes to the
     *                 MainActivity the fragment is attached to when a card is chosen.
     * @return A new instance of fragment CardPaymentFragment.
     */
    public static CardPaymentFragment newInstance(MainActivity activity) {
        CardPaymentFragment fragment = new CardPaymentFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen light theme without an action bar, so the card list and form take the whole
        // screen.
        int style = DialogFragment.STYLE_NORMAL, theme = android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_card_payment, container, false);

        // A Handler built on the UI thread makes onReceiveResult run on that thread, so the
        // receivers can touch views and dialogs. Both receivers must exist before getStripeCards
        // below puts one into its intent.
        getStripeCardsReceiver = new GetStripeCardsReceiver(new Handler());
        addStripeCardReceiver = new AddStripeCardReceiver(new Handler());

        linearLayout_addNewCard = (LinearLayout) view.findViewById(R.id.linearLayout_addNewCard);
        cardForm_addCardForm = (CardForm) view.findViewById(R.id.cardForm_addCardForm);
        cardForm_addCardForm.cardRequired(true).expirationRequired(true)
                .cvvRequired(true).actionLabel("Select").setup(getActivity());
        button_addNewCard = (Button) view.findViewById(R.id.button_addNewCard);
        button_addCard = (Button) view.findViewById(R.id.button_addCard);
        button_cancelAddCard = (Button) view.findViewById(R.id.button_cancelAddCard);
        button_selectCard = (Button) view.findViewById(R.id.button_selectCard);
        recyclerView_cardList = (RecyclerView) view.findViewById(R.id.recyclerView_cardList);

        button_addNewCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new-card button and the form are shown one at a time. Cancel and a
                // successful add both restore the button.
                button_addNewCard.setVisibility(View.GONE);
                linearLayout_addNewCard.setVisibility(View.VISIBLE);
            }
        });

        button_cancelAddCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linearLayout_addNewCard.setVisibility(View.GONE);
                button_addNewCard.setVisibility(View.VISIBLE);
                cardForm_addCardForm.closeSoftKeyboard();
            }
        });

        button_addCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard closes before validation so it goes away whether or not the details
                // pass.
                cardForm_addCardForm.closeSoftKeyboard();
                if (cardForm_addCardForm.isValid()) {
                    cardNumber = cardForm_addCardForm.getCardNumber();
                    month = cardForm_addCardForm.getExpirationMonth();
                    year = cardForm_addCardForm.getExpirationYear();
                    cvv = cardForm_addCardForm.getCvv();
                    //add a new card to Stripe
                    addCard(v);
                    linearLayout_addNewCard.setVisibility(View.GONE);
                    button_addNewCard.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "Please, insert correct card details...", Toast.LENGTH_SHORT).show();
                }
            }
        });

        button_selectCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is posted to the server only when a card has been selected; a null or
                // empty id keeps the dialog open with a prompt.
                if (cardId != null && !cardId.equals("")) {
                    ((MainActivity) getActivity()).postStripeCardIdToServer(cardId);
                    dismiss();
                }
                else
                    Toast.makeText(getActivity(), "Please, select a payment method...", Toast.LENGTH_SHORT).show();
            }
        });


        // This runs each time the view is created, so the list is fetched afresh whenever the
        // dialog is rebuilt.
        getStripeCards();

        return view;
    }

    public void addCard(View view) {
        dlg = new ProgressDialog(getActivity());
        dlg.setCanceledOnTouchOutside(false);
        dlg.setTitle("Please wait!");
        dlg.setMessage("Adding a new card...");
        dlg.show();
        String strPublishableKey = getString(R.string.stripe_publishable_key_live);
        // Month and year are the form's strings parsed as integers; the caller has already checked
        // the form with isValid.
        Card card = new Card(cardNumber, Integer.valueOf(month), Integer.valueOf(year), cvv);
        Stripe stripe = new Stripe();
        // createToken calls back asynchronously. On success, dlg stays up until
        // AddStripeCardReceiver answers, and only the token id goes to the service, not the card
        // details.
        stripe.createToken(card, strPublishableKey, new TokenCallback() {

            @Override
            public void onSuccess(Token token) {
                Intent addStripeCardServiceIntent = new Intent(getActivity(), AddStripeCardService.class);
                addStripeCardServiceIntent.putExtra(Constants.RECEIVER, addStripeCardReceiver);
                addStripeCardServiceIntent.putExtra("token", token.getId());
                getActivity().startService(addStripeCardServiceIntent);
            }

            @Override
            public void onError(Exception error) {
                // On a tokenisation error no service is started, so the list is not reloaded; the
                // dialog is dismissed and the message is shown.
                Log.d("Stripe", error.getLocalizedMessage());
                if (dlg != null)
                    dlg.dismiss();
                Toast.makeText(getActivity().getApplicationContext(), "Error: "+ error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }

        });
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Replaces dlg with a loading dialog and passes getStripeCardsReceiver under
     * Constants.RECEIVER. The receiver's onReceiveResult dismisses the dialog and fills the list.
     */
    private void getStripeCards() {
        dlg = new ProgressDialog(getActivity());
        dlg.setCanceledOnTouchOutside(false);
        dlg.setTitle("Please wait!");
        dlg.setMessage("Retrieving your cards...");
        dlg.show();
        Intent getStripeCardsServiceIntent = new Intent(getActivity(), GetStripeCardsService.class);
        getStripeCardsServiceIntent.putExtra(Constants.RECEIVER, getStripeCardsReceiver);
        getActivity().startService(getStripeCardsServiceIntent);
    }

    /**
     * Stores the card the select button will post; a later call overwrites an earlier one.
     */
    public void setSelectedCardId(String cardId) {
        this.cardId = cardId;
    }

    class GetStripeCardsReceiver extends ResultReceiver {
        public GetStripeCardsReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The dialog is dismissed before parsing, so the spinner ends on every outcome,
            // including a parse failure.
            if (dlg != null)
                dlg.dismiss();
            try {
                // Only the "result" string is read; resultCode is ignored. A null result throws
                // inside the try and lands in the catch toast. An empty string does nothing at
                // all.
                String res = resultData.getString("result");
                if (!res.equals("")) {
                    // The result is a quoted, escaped JSON string: strip the outer quotes and backslashes
                    res = res.replaceFirst("\"", "");
                    // Example: the text "{\"Payload\":{\"CardArray\":[]}}" wrapped in quotes loses
                    // its first quote above, loses its last quote here, and then loses all
                    // backslashes, giving {"Payload":{"CardArray":[]}}. If no quote is left,
                    // lastIdx is -1 and the replace throws, which the catch reports.
                    int lastIdx = res.lastIndexOf("\"");
                    StringBuilder sb = new StringBuilder(res);
                    sb.replace(lastIdx, lastIdx + 1, "");
                    res = sb.toString();
                    res = res.replace("\\", "");
                    JSONObject topLevel = new JSONObject(res);
                    // The expected shape is {"Payload":{"CardArray":[...]}}. A missing key throws
                    // JSONException and ends in the catch below.
                    JSONObject payload = topLevel.getJSONObject("Payload");
                    List<PaymentCardsItem> cardsList = new ArrayList<>();
                    JSONArray cardsJsonArray = payload.getJSONArray("CardArray");
                    if (!cardsJsonArray.equals("null") && cardsJsonArray.length() != 0) {
                        // Each card object must have id, brand, last4, exp_month and exp_year. A
                        // missing key throws JSONException, which keeps the list shown before and
                        // says the cards could not be retrieved.
                        for (int i = 0; i < cardsJsonArray.length(); i++) {
                            PaymentCardsItem card = new PaymentCardsItem();
                            card.setCardId(cardsJsonArray.getJSONObject(i).getString("id"));
                            card.setCardBrand(cardsJsonArray.getJSONObject(i).getString("brand"));
                            card.setCardNumberLast4(cardsJsonArray.getJSONObject(i).getString("last4"));
                            card.setMonth(cardsJsonArray.getJSONObject(i).getString("exp_month"));
                            card.setYear(cardsJsonArray.getJSONObject(i).getString("exp_year"));
                            cardsList.add(card);
                        }
                        // Each successful load builds a new adapter over a new list, replacing the
                        // previous rows. The fragment is passed so the adapter can reach it.
                        adapter = new StripeCardsAdapter(getActivity(), CardPaymentFragment.this, cardsList);
                        recyclerView_cardList.setAdapter(adapter);
                        recyclerView_cardList.setLayoutManager(new LinearLayoutManager(getActivity()));
                    } else {
                        Toast.makeText(getActivity(), "No cards available yet.", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                // Any failure, whether a null result, unbalanced quotes or bad JSON, ends here
                // with one generic toast.
                e.printStackTrace();
                Toast.makeText(getActivity(), "Sorry, your cards could not be retrieved.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    class AddStripeCardReceiver extends ResultReceiver {
        public AddStripeCardReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (dlg != null)
                dlg.dismiss();
            // The result code and data are ignored; the list reloads on every outcome, so a newly
            // added card appears once the service reports back.
            getStripeCards();
        }
    }
}
