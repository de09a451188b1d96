/*
 * Edits the user's first name and mobile number in a dialog hosted by ProfileActivity. newInstance
 * puts the current values in the arguments; onCreate reads them and creates the result receiver,
 * and onCreateView fills the fields and wires the buttons. Save keeps the name at once, then
 * either closes the dialog or starts UpdateMobileNumberService with the receiver. The receiver
 * closes the progress dialog and, on success, keeps the new number, which waits in newMobile
 * between the click and the answer.
 */
package com.galsalin.passengerapp.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.galsalin.passengerapp.activities.ProfileActivity;
import com.galsalin.passengerapp.services.UpdateMobileNumberService;
import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog of ProfileActivity that edits the first name and the mobile number. The name is kept on
 * the device only; a changed mobile is sent to UpdateMobileNumberService and kept once the server
 * accepts it. Kept values go to Utils and the usercreds preferences, and ProfileActivity shows them.
 */
public class EditProfileDataDialogFragment extends DialogFragment {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_FIRST_NAME = "firstName";
    private static final String ARG_MOBILE = "mobile";

    /**
     * The values given to newInstance; mobile is what the typed number is compared with to decide
     * whether a request is needed.
     */
    private String firstName;
    private String mobile;
    /**
     * Set on each Save click and read by the receiver, so the number kept on success is the one
     * last sent.
     */
    private String newMobile;

    EditText editText_editFirstName;
    EditText editText_editMobile;
    Button button_saveProfileData;
    Button button_cancelProfileData;
    /**
     * Created for each request and dismissed first thing in onReceiveResult.
     */
    ProgressDialog dlg;
    UpdateMobileNumberResultReceiver updateMobileNumberResultReceiver;

    public EditProfileDataDialogFragment() {
        // Required empty public constructor
    }

    /**
     * The two values prefill the fields; mobile is also what a typed number is compared with.
     */
    public static EditProfileDataDialogFragment newInstance(String firstName, String mobile) {
        EditProfileDataDialogFragment fragment = new EditProfileDataDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FIRST_NAME, firstName);
        args.putString(ARG_MOBILE, mobile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);

        if (getArguments() != null) {
            firstName = getArguments().getString(ARG_FIRST_NAME);
            mobile = getArguments().getString(ARG_MOBILE);
        }

        // The Handler is created on the main thread, so onReceiveResult may touch the views.
        updateMobileNumberResultReceiver = new UpdateMobileNumberResultReceiver(new Handler());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_profile_data, container, false);
        editText_editFirstName = (EditText) view.findViewById(R.id.editText_editFirstName);
        editText_editMobile = (EditText) view.findViewById(R.id.editText_editMobile);
        button_saveProfileData = (Button) view.findViewById(R.id.button_saveProfileData);
        button_cancelProfileData = (Button) view.findViewById(R.id.button_cancelProfileData);

        editText_editFirstName.setText(firstName);
        editText_editMobile.setText(mobile);

        button_saveProfileData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed, so a field holding only spaces counts as empty and Save
                // only shows the toast.
                String newFirstName = editText_editFirstName.getText().toString().trim();
                newMobile = editText_editMobile.getText().toString().trim();
                if (newFirstName.equals("") || newMobile.equals("")) {
                    Toast.makeText(getActivity(), "Please, fill in both fields.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The name is kept before the mobile check, so it stays saved even if the mobile
                // update later fails; the cast below needs the host to be a ProfileActivity.
                Utils.setFirstName(newFirstName);
                getActivity().getSharedPreferences("com.galsalin.passengerapp.usercreds", Context.MODE_PRIVATE)
                        .edit().putString("firstName", newFirstName).apply();
                ((ProfileActivity) getActivity()).updateUserProfileData();

                // An unchanged number needs no request; the dialog closes at once.
                if (newMobile.equals(mobile)) {
                    dismiss();
                } else {
                    dlg = new ProgressDialog(getActivity());
                    dlg.setTitle("Please wait.");
                    dlg.setMessage("Updating the mobile number...");
                    dlg.show();

                    // The service gets the receiver, the client id and the new number; its answer
                    // comes back through onReceiveResult.
                    Intent intent = new Intent(getActivity(), UpdateMobileNumberService.class);
                    intent.putExtra(Constants.RECEIVER, updateMobileNumberResultReceiver);
                    intent.putExtra("clientId", Utils.getClientId());
                    intent.putExtra("mobile", newMobile);
                    getActivity().startService(intent);
                }
            }
        });

        button_cancelProfileData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    /**
     * On isMobileUpdated the new number is kept and shown and the dialog closes; otherwise the
     * server's Message is shown and the dialog stays open for another try.
     */
    class UpdateMobileNumberResultReceiver extends ResultReceiver {
        public UpdateMobileNumberResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The progress dialog closes first, so it goes away whatever the answer is, even an
            // empty one or one that fails to parse.
            dlg.dismiss();

            try {
                String result = resultData.getString("result");

                // An empty result changes nothing and leaves the dialog open.
                if (!result.equals("")) {
                    // Unwrap the quoted, escaped JSON string
                    result = result.replaceFirst("\"", "");
                    // A result such as "{\"Payload\":{\"isMobileUpdated\":true}}" loses its first
                    // and last quote here and then every backslash below, leaving
                    // {"Payload":{"isMobileUpdated":true}} for JSONObject.
                    int lastIdx = result.lastIndexOf("\"");
                    result = new StringBuilder(result).replace(lastIdx, lastIdx + 1, "").toString();
                    // Every backslash goes, including any inside field values such as Message.
                    result = result.replace("\\", "");

                    JSONObject result_jsonObject = new JSONObject(result);

                    // getJSONObject and getBoolean throw JSONException when Payload or
                    // isMobileUpdated is missing; the catch then only logs it and the dialog stays
                    // open.
                    boolean isMobileUpdated = result_jsonObject.getJSONObject("Payload")
                            .getBoolean("isMobileUpdated");

                    if (isMobileUpdated) {
                        // The number is kept in Utils and in the usercreds preferences under
                        // "mobile", as the name is under "firstName", and ProfileActivity then
                        // shows it.
                        Utils.setMobile(newMobile);
                        getActivity().getSharedPreferences("com.galsalin.passengerapp.usercreds", Context.MODE_PRIVATE)
                                .edit().putString("mobile", newMobile).apply();
                        ((ProfileActivity) getActivity()).updateUserProfileData();
                        dismiss();
                    } else {
                        // Message is read from the top level of the answer, beside Payload.
                        Toast.makeText(getActivity(), result_jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
