/*
 * Shows a dialog that asks for the account password. On submit it starts VerifyAccountService with
 * the client id, the password and a ResultReceiver, and shows a progress dialog until the service
 * answers. The receiver, created once in onCreate, closes the progress dialog, unwraps the
 * returned string into JSON and shows a toast saying whether Payload.isAccountVerified is true.
 * The forgot-password button forwards to the host activity, which must implement
 * OnFragmentInteractionListener; cancel only dismisses the dialog.
 */
package com.galsalin.passengerapp.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.services.VerifyAccountService;
import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyAccountFragment extends DialogFragment {
    Button button_forgotPassword;
    Button button_cancelVerifyAccount;
    Button button_submitVerifyAccount;
    EditText editText_resetPasswordEmail;
    ProgressDialog dlg;
    VerifyAccountResultReceiver verifyAccountResultReceiver;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public VerifyAccountFragment() {
    }

    public static VerifyAccountFragment newInstance() {
        VerifyAccountFragment fragment = new VerifyAccountFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NORMAL, theme = android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth;
        setStyle(style, theme);
        // The Handler is created on the main thread in onCreate, so onReceiveResult runs there and
        // can dismiss the dialog and show toasts. The receiver travels to the service as a
        // parcelable Intent extra.
        verifyAccountResultReceiver = new VerifyAccountResultReceiver(new Handler());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_verify_account, container, false);
        button_forgotPassword = (Button) view.findViewById(R.id.button_forgotPassword);
        button_cancelVerifyAccount = (Button) view.findViewById(R.id.button_cancelVerifyAccount);
        button_submitVerifyAccount = (Button) view.findViewById(R.id.button_submitVerifyAccount);
        editText_resetPasswordEmail = (EditText) view.findViewById(R.id.editText_resetPasswordEmail);
        button_forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onForgotPasswordButtonClicked();
            }
        });
        button_cancelVerifyAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        button_submitVerifyAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whatever is typed into editText_resetPasswordEmail is sent as the password.
                String password = editText_resetPasswordEmail.getText().toString();
                if( (password != null) && !(password.equals("")) ){
                    // dlg must be assigned before the service starts, because onReceiveResult
                    // dismisses it unconditionally. Each submit replaces it with a new dialog.
                    dlg = new ProgressDialog(getActivity());
                    dlg.setTitle("Please wait.");
                    dlg.setMessage("Verifying account...");
                    dlg.show();

                    // The extra keys "clientId" and "password", and Constants.RECEIVER, are the
                    // contract with the service.
                    Intent intent = new Intent(getActivity(), VerifyAccountService.class);
                    intent.putExtra(Constants.RECEIVER, verifyAccountResultReceiver);
                    intent.putExtra("clientId", Utils.getClientId());
                    intent.putExtra("password", password);
                    getActivity().startService(intent);
                } else {
                    // Empty input only shows a toast, and no request is made.
                    Toast.makeText(getActivity().getApplicationContext(), "Please, enter the password", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    public interface OnFragmentInteractionListener {
        void onForgotPasswordButtonClicked();

        void onFragmentInteraction(Uri uri);
    }

    /**
     * An inner, non-static class, so it can reach the enclosing fragment's dlg field.
     */
    class VerifyAccountResultReceiver extends ResultReceiver {
        public VerifyAccountResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Dismissed first, so the progress dialog closes even when the parse below fails.
            dlg.dismiss();
            JSONObject jsonObject = null;
            try {
                String result = resultData.getString("result");
                if(!result.equals("")){
                    // The response arrives as a quoted, escaped JSON string
                    result = result.replaceFirst("\"", "");
                    // For example, "{\"Payload\":{...}}" wrapped in outer quotes loses its first
                    // and last quote and then every backslash, leaving {"Payload":{...}}.
                    // Backslashes inside values are stripped too.
                    int lastIdx = result.lastIndexOf("\"");
                    result = new StringBuilder(result).replace(lastIdx, lastIdx + 1, "").toString();
                    result = result.replace("\\", "");
                    jsonObject = new JSONObject(result);

                    // A missing Payload or isAccountVerified throws JSONException, so no toast
                    // appears. The toast takes the dialog's context: the fragment may have been
                    // cancelled, and so detached, before the answer came.
                    boolean isAccountVerified = jsonObject.getJSONObject("Payload").getBoolean("isAccountVerified");
                    if(isAccountVerified){
                        Toast.makeText(dlg.getContext(), "Account is verified!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(dlg.getContext(), "Account is NOT verified!", Toast.LENGTH_SHORT).show();
                    }
                }

            } catch (JSONException e) {
                // Parse failures are only logged; the user sees the progress dialog close and
                // nothing more.
                e.printStackTrace();
            }
        }
    }
}
