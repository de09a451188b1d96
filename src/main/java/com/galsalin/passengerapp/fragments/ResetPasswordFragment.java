/*
 * Asks for an email address and starts a password-reset request for it. After checking that the
 * address is non-empty and well formed, it starts SendResetPasswordEmailService with a
 * ResultReceiver and shows a progress dialog until the service replies. The reply's JSON message
 * decides the next step: a message containing "is sent" opens ResetPasswordActivity for a result,
 * and any other message is shown as an error. When that activity returns, the dialog shows any
 * returned message and closes.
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
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.activities.LoginActivity;
import com.galsalin.passengerapp.activities.ResetPasswordActivity;
import com.galsalin.passengerapp.services.SendResetPasswordEmailService;
import com.galsalin.passengerapp.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordFragment extends DialogFragment {
    /**
     * Bundle key under which newInstance stores the prefill email.
     */
    private static final String ARG_EMAIL = "param1";

    private String email;

    /**
     * Set directly on the instance by newInstance rather than through the arguments Bundle.
     */
    LoginActivity loginActivity;


    EditText editText_resetPasswordEmail;
    TextView textView_errorMessage;
    Button button_sendEmail;
    Button button_cancelResetPassword;

    SendResetPasswordEmailResultReceiver sendResetPasswordEmailResultReceiver;
    ProgressDialog dlg;

    private OnFragmentInteractionListener mListener;

    /**
     * Request code linking the startActivityForResult call in the receiver to the check in
     * onActivityResult.
     */
    private final int RESET_PASSWORD_ACTIVITY_CODE = 88;

    public ResetPasswordFragment() {
        // Required empty public constructor
    }

    /**
     * The email prefills the field.
     */
    public static ResetPasswordFragment newInstance(LoginActivity activity, String email) {
        ResetPasswordFragment fragment = new ResetPasswordFragment();
        Bundle args = new Bundle();
        fragment.loginActivity = activity;
        args.putString(ARG_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);

        if (getArguments() != null) {
            // The email is read back from the arguments here, and onCreateView uses it to prefill
            // the field.
            email = getArguments().getString(ARG_EMAIL);
        }

        // A Handler built without a looper binds to the current thread, the main thread in
        // onCreate, so onReceiveResult runs there and can update views.
        sendResetPasswordEmailResultReceiver = new SendResetPasswordEmailResultReceiver(new Handler());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A toast is shown only for this fragment's request code with RESULT_OK and a non-null
        // "message" extra.
        if (resultCode == Activity.RESULT_OK && requestCode == RESET_PASSWORD_ACTIVITY_CODE) {
            if(data.getStringExtra("message") != null) {
                String result = data.getStringExtra("message");

                Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
            }
        }
        // The dialog stays open until ResetPasswordActivity returns: a dismissed fragment gets no result.
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_reset_password, container, false);

        editText_resetPasswordEmail = (EditText) view.findViewById(R.id.editText_resetPasswordEmail);
        textView_errorMessage = (TextView) view.findViewById(R.id.textView_errorMessage);
        button_sendEmail = (Button) view.findViewById(R.id.button_sendEmail);
        button_cancelResetPassword = (Button) view.findViewById(R.id.button_cancelResetPassword);

        // Only a non-empty email is prefilled; otherwise the field keeps its layout default.
        if (email != null && !email.equals("")) {
            editText_resetPasswordEmail.setText(email);
        }

        // Tapping the field hides any earlier error text.
        editText_resetPasswordEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textView_errorMessage.setVisibility(View.GONE);
            }
        });

        button_sendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String enteredEmail = editText_resetPasswordEmail.getText().toString();
                // An empty entry gets the "enter your email" error, and a non-matching entry such
                // as "abc" fails Patterns.EMAIL_ADDRESS and gets the "valid email" error.
                if (enteredEmail != null && !enteredEmail.equals("")) {
                    if (Patterns.EMAIL_ADDRESS.matcher(enteredEmail).matches()){

                        // A new progress dialog is created on each send; onReceiveResult dismisses
                        // it when the service replies.
                        dlg = new ProgressDialog(getActivity());
                        dlg.setTitle("Please wait.");
                        dlg.setMessage("Trying to send an email...");
                        dlg.show();

                        Intent sendResetPasswordEmailIntent = new Intent(getActivity(), SendResetPasswordEmailService.class);
//                        at this point we receive back the desired result
                        sendResetPasswordEmailIntent.putExtra(Constants.RECEIVER, sendResetPasswordEmailResultReceiver);
                        // The service receives the entered address under the "email" key, and its
                        // reply is expected to echo it back under the same key.
                        sendResetPasswordEmailIntent.putExtra("email", enteredEmail);
                        getActivity().startService(sendResetPasswordEmailIntent);
                    }
                    else {
                        textView_errorMessage.setText("Please, enter a valid email.");
                        textView_errorMessage.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    textView_errorMessage.setText("Please, enter your email.");
                    textView_errorMessage.setVisibility(View.VISIBLE);
                }
            }
        });

        button_cancelResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();

            }
        });

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no listener after detaching.
        mListener = null;
    }

    class SendResetPasswordEmailResultReceiver extends ResultReceiver {
        public SendResetPasswordEmailResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // The progress dialog is dismissed first, so it closes whatever the reply contains.
            dlg.dismiss();

            try {
                String result = resultData.getString("result");
                final String email = resultData.getString("email");

                // An empty result changes nothing on screen apart from closing the progress
                // dialog.
                if (!result.equals("")) {
                    // strip the outer quotes and escape characters around the JSON payload
                    result = result.replaceFirst("\"", "");
                    // Worked example: "{\"Message\":\"Email is sent\"}" (with its outer quotes)
                    // loses the first quote above, then the last quote at index k, then every
                    // backslash, leaving {"Message":"Email is sent"}.
                    int k = result.lastIndexOf("\"");
                    String newStr = new StringBuilder(result).replace(k, k+1,"").toString();
                    newStr = newStr.replace("\\", "");
                    JSONObject jsonObject = new JSONObject(newStr);
                    // A payload without a "Message" key throws JSONException, which the catch
                    // below reports.
                    String resultMessage = jsonObject.getString("Message");

                    // This is a substring test, so any message containing "is sent" counts as
                    // success.
                    if (resultMessage.contains("is sent")) {
                        final Intent i = new Intent(getActivity(), ResetPasswordActivity.class);
                        i.putExtra("email", email);
                        // The activity is started from the fragment so that this fragment's
                        // onActivityResult receives code 88.
                        startActivityForResult(i, RESET_PASSWORD_ACTIVITY_CODE);
                    }
                    else {
//                        report(s) that email not validated, unregistered or other setbacks
                        textView_errorMessage.setText(resultMessage);
                        // Any other message is shown as received, in the same error text the
                        // validation messages use.
                        textView_errorMessage.setVisibility(View.VISIBLE);
                    }
                }
            } catch (JSONException e) {
                // A malformed payload is logged and reported in the error text.
                e.printStackTrace();
                textView_errorMessage.setText("Sorry, something went wrong");
                textView_errorMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Allows an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Implemented by a host that wants onButtonPressed to forward a Uri.
         */
        void onFragmentInteraction(Uri uri);
    }
}
