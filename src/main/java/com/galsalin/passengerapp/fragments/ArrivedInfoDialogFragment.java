/*
 * Shows the closing screen of a trip with the final fare, a star rating and an email feedback
 * option. newInstance packs the fare and order id into the argument bundle. onCreate reads them
 * back and turns the fare into a display string, and onCreateView shows that string and wires two
 * buttons. The feedback button opens an email chooser whose subject names the order. The complete
 * button passes the rating to the hosting MainActivity and dismisses the dialog. Touching outside
 * the dialog and pressing back both leave it open, so the complete button is what closes it.
 */
package com.galsalin.passengerapp.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.activities.MainActivity;

/**
 * A {@link DialogFragment} shown on arrival with the final fare and a rating.
 * Use the {@link ArrivedInfoDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ArrivedInfoDialogFragment extends DialogFragment {
    /**
     * Bundle keys that newInstance writes and onCreate reads; both sides must use the same key or
     * the value arrives as null.
     */
    private static final String ARG_FINAL_FARE = "finalFare";
    private static final String ARG_ORDER_ID = "orderId";

    /**
     * After onCreate this holds the display text, the currency sign followed by the passed fare,
     * not the bare number.
     */
    private String finalFare;
    private String orderId;

    TextView textView_arrivalInfoFinalFareValue;
    Button button_emailFeedback, button_arrivalInfoComplete;
    EditText editText_arrivalInfoFeedback;
    RatingBar ratingBar;

    public ArrivedInfoDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param finalFare Final fare.
     * @param orderId Order id.
     * @return A new instance of fragment ArrivedInfoDialogFragment.
     */
    public static ArrivedInfoDialogFragment newInstance(String finalFare, String orderId) {
        ArrivedInfoDialogFragment fragment = new ArrivedInfoDialogFragment();
        // Values go into the argument bundle rather than fields because the system keeps arguments
        // when it recreates the fragment.
        Bundle args = new Bundle();
        args.putString(ARG_FINAL_FARE, finalFare);
        args.putString(ARG_ORDER_ID, orderId);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NORMAL, theme = android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth;
        setStyle(style, theme);
        if (getArguments() != null) {
            finalFare = getArguments().getString(ARG_FINAL_FARE);
            orderId = getArguments().getString(ARG_ORDER_ID);
            // A fare missing from the arguments falls back to "0.0", so the dialog still shows a
            // number.
            if (finalFare == null)
                finalFare = "0.0";
        }
        // For example, with a currency sign resource of "$" and a fare of "12.5", the field
        // becomes "$12.5", and that is the exact text set on the fare view.
        finalFare = getResources().getString(R.string.currency_sign) + finalFare;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_arrived_info_dialog, container, false);

        textView_arrivalInfoFinalFareValue = (TextView) view.findViewById(R.id.textView_arrivalInfoFinalFareValue);
        textView_arrivalInfoFinalFareValue.setText(finalFare);

        button_emailFeedback = (Button) view.findViewById(R.id.button_emailFeedback);
        button_emailFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                // The recipient comes from a string resource. The MIME type message/rfc822 narrows
                // the chooser to apps that handle email messages.
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL  , new String[]{getResources().getString(R.string.feedbackEmail)});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback re Order " + orderId);
                startActivity(Intent.createChooser(emailIntent, "Send feedback..."));
            }
        });

        button_arrivalInfoComplete = (Button) view.findViewById(R.id.button_arrivalInfoComplete);
        button_arrivalInfoComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ratingBar field is assigned further down in onCreateView, but a click can
                // only arrive after the view is shown, so it is set by then.
                float rating = ratingBar.getRating();
                // The cast requires the host to be MainActivity; any other host throws
                // ClassCastException here.
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.onArrivalInfoCompleteButtonClicked(rating);
                dismiss();
            }
        });

        ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        // A step size of 1 keeps ratings to whole stars, so the activity receives values such as
        // 3.0 and never 3.5.
        ratingBar.setStepSize(1);

        getDialog().setCanceledOnTouchOutside(false);
        // Swallow the back key so the dialog can only be closed via the complete button
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the event so the dialog never handles back. Any other
                // key returns false and is processed as usual.
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    return true;
                } else {
                    return false;
                }
            }
        });


        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
