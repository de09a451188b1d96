/*
 * Collects a new passenger's name, email, password and phone number, validates them in order, and
 * sends them to RegisterService through an Intent that carries RegisterResultReceiver. The reply
 * is unwrapped from a quoted string into JSON. If its Payload says the mobile is already verified,
 * the user data goes into Utils and the "usercreds" preferences, and the activity finishes with
 * RESULT_OK. Otherwise SendPhoneVerificationCodeService is started; its receiver opens
 * VerificationCodeActivity, and onActivityResult does the same save-and-finish once that screen
 * returns RESULT_OK. The clientId field and the progress dialog dlg are shared across these
 * callbacks, so each is set before the reply that reads it can arrive.
 */
package com.galsalin.passengerapp.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.fragments.CountryListFragment;
import com.galsalin.passengerapp.fragments.WebViewFragment;
import com.galsalin.passengerapp.services.RegisterService;
import com.galsalin.passengerapp.services.SendPhoneVerificationCodeService;
import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.CountryListContent;
import com.galsalin.passengerapp.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the country list listener so the CountryListFragment dialog can hand the chosen
 * country back through onListFragmentInteraction.
 */
public class RegisterActivity extends Activity
    implements CountryListFragment.OnListFragmentInteractionListener
{
    RelativeLayout relativeLayout_register;

    private LinearLayout linearLayout_countryCode;
    private ImageView imageView_countryFlag;
    /**
     * Shows the selected country code. Sign-up drops the first character of this text and puts the
     * rest in front of the typed number, so the text set here needs a one-character prefix such as
     * "+".
     */
    private TextView textView_countryCode;

    public CheckBox checkBox_registerTerms;
    Button button_registerTerms;

    Button button_registerSignIn;

    private EditText editText_registerFirstName;
    private EditText editText_registerLastName;
    private EditText editText_registerEmail;
    private EditText editText_registerPassword;
    private EditText editText_registerPhoneNumber;

    Button button_registerSignUp;
    /**
     * Set from the register reply's Payload and read again in onActivityResult, which runs after
     * the receiver callback has ended and has no other way to reach the value.
     */
    String clientId;
    /**
     * A new dialog replaces this one on every sign-up attempt, and the result receivers dismiss
     * whichever dialog is current.
     */
    ProgressDialog dlg;
    /**
     * Country code digits followed by the local number without its leading zero; it is sent to the
     * service with a "+" in front.
     */
    String phoneNumber;

    DialogFragment newFragment;

    /**
     * Request code for VerificationCodeActivity; onActivityResult reacts only to results that
     * carry this value.
     */
    private final int VERIFICATION_CODE_ACTIVITY_CODE = 7;

    String pin;

    RegisterResultReceiver registerResultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Both receivers get a Handler created on the main thread here, so their onReceiveResult
        // callbacks run on the UI thread and can touch views and dlg directly.
        registerResultReceiver = new RegisterResultReceiver(new Handler());
        sendPhoneVerificationCodeResultReceiver = new SendPhoneVerificationCodeResultReceiver(new Handler());

        relativeLayout_register = (RelativeLayout) findViewById(R.id.relativeLayout_register);

        linearLayout_countryCode = (LinearLayout) findViewById(R.id.linearLayout_countryCode);
        imageView_countryFlag = (ImageView) findViewById(R.id.imageView_countryFlag);
        textView_countryCode = (TextView) findViewById(R.id.textView_countryCode);

        checkBox_registerTerms = (CheckBox) findViewById(R.id.checkBox_registerTerms);
        button_registerTerms = (Button) findViewById(R.id.button_registerTerms);
        button_registerTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new WebViewFragment();
                DialogFragment newFragment =  WebViewFragment.newInstance(RegisterActivity.this);
                newFragment.show(getFragmentManager(), "webView");
            }
        });

        button_registerSignIn = (Button) findViewById(R.id.button_registerSignIn);
        button_registerSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent loginIntent = new Intent(RegisterActivity.this, LoginActivity.class);
                // CLEAR_TOP removes any activities above an existing LoginActivity in the task,
                // and finish() drops this screen so back does not return to registration.
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(loginIntent);
                finish();
            }
        });

        editText_registerFirstName = (EditText) findViewById(R.id.editText_registerFirstName);
        editText_registerLastName = (EditText) findViewById(R.id.editText_registerLastName);
        editText_registerEmail = (EditText) findViewById(R.id.editText_registerEmail);
        editText_registerPassword = (EditText) findViewById(R.id.editText_registerPassword);
        editText_registerPhoneNumber = (EditText) findViewById(R.id.editText_registerPhoneNumber);


        button_registerSignUp = (Button) findViewById(R.id.button_registerSignUp);
        button_registerSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks form an else-if chain, so only the first failing field is reported.
                // The terms checkbox is tested only after every text field has passed, and
                // phoneNumber is assigned even when that last test then fails.
                boolean validationError = false;
                StringBuilder validationErrorMessage = new StringBuilder("");

                if (isEmpty(editText_registerFirstName)) {
                    validationError = true;
                    validationErrorMessage.append("Please, enter your first name.");
                } else if (isEmpty(editText_registerLastName)) {
                    validationError = true;
                    validationErrorMessage.append("Please, enter your last name.");
                } else if (isEmpty(editText_registerEmail)) {
                    validationError = true;
                    validationErrorMessage.append("Please, enter an email address.");
                } else if (!Utils.isValidEmail(editText_registerEmail.getText().toString())) {
                    validationError = true;
                    validationErrorMessage.append("Please, enter a valid email address.");
                } else if (isEmpty(editText_registerPassword)) {
                    validationError = true;
                    validationErrorMessage.append("Please, enter a password.");
                } else if (isEmpty(editText_registerPhoneNumber)) {
                    validationError = true;
                    validationErrorMessage.append("Please, enter a mobile number.");
                } else {
                    // The field is known to be non-blank here, so charAt(0) below has a character
                    // to read. The raw text is used, not the trimmed text, so a leading space
                    // stays and hides a leading zero from the check.
                    String typedPhoneNumber =
                            editText_registerPhoneNumber.getText().toString();

                    // Drop the leading "+" of the displayed country code
                    String countryCode = textView_countryCode.getText().toString().substring(1);

                    // Drop a leading trunk prefix "0" from the local number
                    if (String.valueOf(typedPhoneNumber.charAt(0)).equals("0")) {
                        typedPhoneNumber = typedPhoneNumber.substring(1);
                    }

                    int typedPhoneNumberLength = typedPhoneNumber.length();
                    int countryCodeLength = countryCode.length();

                    // For a displayed code "+44" and a typed "07700900123", countryCode is "44",
                    // the zero is dropped, and phoneNumber becomes "447700900123".
                    phoneNumber = countryCode + typedPhoneNumber;

                    if (!checkBox_registerTerms.isChecked()) {
                        validationError = true;
                        validationErrorMessage.append("Please, agree with Terms of Service.");
                    }
                }

                // One Toast shows the single message gathered above.
                if (validationError) {
                    Toast.makeText(RegisterActivity.this, validationErrorMessage.toString(),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // dlg is dismissed by the receivers: on a failed register reply, on an already
                    // verified mobile, or when the verification-code reply arrives.
                    dlg = new ProgressDialog(RegisterActivity.this);
                    dlg.setTitle("Please wait.");
                    dlg.setMessage("Signing up...");
                    dlg.show();
                    // The receiver and five text values go as extras. The mobile gets back the "+"
                    // that was stripped from the country code, e.g. "+447700900123".
                    Intent intent = new Intent(RegisterActivity.this, RegisterService.class);
                    intent.putExtra(Constants.RECEIVER, registerResultReceiver);
                    intent.putExtra("firstName", editText_registerFirstName.getText().toString());
                    intent.putExtra("lastName", editText_registerLastName.getText().toString());
                    intent.putExtra("email", editText_registerEmail.getText().toString());
                    intent.putExtra("password", editText_registerPassword.getText().toString());
                    intent.putExtra("mobile", "+" + phoneNumber);
                    startService(intent);
                }
            }
        });

        linearLayout_countryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards to OnClick, which switches on the view id.
                OnClick(v);
            }
        });
    }

    /**
     * Shows the country picker dialog. Any dialog already tagged "country_list_fragment" is
     * removed in the same transaction before the new one is shown, so a second tap does not stack
     * another picker. The transaction goes on the back stack, and show(ft, tag) commits it. The
     * new dialog is kept in newFragment so onListFragmentInteraction can dismiss it.
     */
    public void OnClick(View v) {
        switch (v.getId()) {
            case R.id.linearLayout_countryCode:
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("country_list_fragment");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                newFragment = CountryListFragment.newInstance(1, this);
                newFragment.show(ft, "country_list_fragment");
                break;
        }
    }

    @Override
    public void onListFragmentInteraction(CountryListContent.CountryListItem item) {
        imageView_countryFlag.setImageDrawable(ContextCompat.getDrawable(this, item.countryFlag));
        textView_countryCode.setText(item.countryCode);
        newFragment.dismiss();
    }

    /**
     * A field counts as empty after trimming, so a field holding only spaces fails validation.
     */
    private boolean isEmpty(EditText etText) {
        if (etText.getText().toString().trim().length() > 0)
            return false;
        else
            return true;
    }

    /**
     * Compares the full text of both fields exactly, case-sensitive and untrimmed.
     */
    private boolean isMatching(EditText etText1, EditText etText2) {
        if (etText1.getText().toString().equals(etText2.getText().toString()))
            return true;
        else
            return false;
    }

    /**
     * Handles RegisterService's reply, read from the "result" string in the bundle; resultCode is
     * not consulted.
     */
    class RegisterResultReceiver extends ResultReceiver {
        public RegisterResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            try {
                String result = resultData.getString("result");

                // An empty reply only dismisses the dialog and shows no message.
                if (!result.equals("")) {
                    // Unwrap the quoted, escaped JSON string returned by the service
                    result = result.replaceFirst("\"", "");
                    int lastIdx = result.lastIndexOf("\"");
                    // Removes the last quote, then every backslash. The reply "{\"A\":1}", with
                    // its outer quotes, becomes {"A":1}. Backslashes inside values are removed
                    // too.
                    result = new StringBuilder(result).replace(lastIdx,lastIdx+1,"").toString().replace("\\", "");
                    JSONObject result_jsonObject = new JSONObject(result);
                    JSONObject payloadJsonObject = null;
                    // A missing or non-object Payload throws here and the exception is swallowed.
                    // payloadJsonObject then stays null, and the server's Message is shown
                    // instead.
                    try {
                        payloadJsonObject = result_jsonObject.getJSONObject("Payload");
                    } catch (JSONException e) {
                    }
                    if (payloadJsonObject != null) {
                        // getString and getBoolean throw if a key is missing, which lands in the
                        // outer catch.
                        clientId = payloadJsonObject.getString("ClientId");
                        boolean isMobileVerified = payloadJsonObject.getBoolean("IsMobileVerified");

                        Utils.setFirstName(payloadJsonObject.getString("FirstName"));
                        Utils.setLastName(payloadJsonObject.getString("LastName"));
                        Utils.setEmail(payloadJsonObject.getString("Email"));
                        Utils.setMobile(payloadJsonObject.getString("Mobile"));

                        // For an unverified mobile the dialog stays up, and
                        // SendPhoneVerificationCodeResultReceiver dismisses it. Utils already
                        // holds the name, email and mobile for the later save in onActivityResult.
                        if (!isMobileVerified) {
                            Intent intent = new Intent(RegisterActivity.this, SendPhoneVerificationCodeService.class);
                            intent.putExtra(Constants.RECEIVER, sendPhoneVerificationCodeResultReceiver);
                            intent.putExtra("clientId", payloadJsonObject.getString("ClientId"));
                            startService(intent);
                        } else {
                            Utils.setClientId(payloadJsonObject.getString("ClientId"));
                            // Writes the same seven keys as onActivityResult. accountName and
                            // accountId come from whatever Utils already holds, since this reply
                            // does not set them. apply() writes asynchronously.
                            SharedPreferences sharedPreferences =
                                    getSharedPreferences("com.galsalin.passengerapp.usercreds", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("clientId", Utils.getClientId());
                            editor.putString("firstName", Utils.getFirstName());
                            editor.putString("lastName", Utils.getLastName());
                            editor.putString("email", Utils.getEmail());
                            editor.putString("mobile", Utils.getMobile());
                            editor.putString("accountName", Utils.getAccountName());
                            editor.putString("accountId", Utils.getAccountId());
                            editor.apply();

                            dlg.dismiss();
                            // RESULT_OK with no data tells the caller that registration finished
                            // and the credentials are stored.
                            setResult(RESULT_OK, null);
                            finish();
                        }


                    } else {
                        dlg.dismiss();

                        Toast.makeText(RegisterActivity.this, result_jsonObject.getString("Message"),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    dlg.dismiss();
                }
            } catch (JSONException e) {
                // A JSON parse failure or a missing key dismisses the dialog and shows a generic
                // message.
                dlg.dismiss();
                e.printStackTrace();
                Toast.makeText(RegisterActivity.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            }
        }
    }

    SendPhoneVerificationCodeResultReceiver sendPhoneVerificationCodeResultReceiver;
    /**
     * Handles SendPhoneVerificationCodeService's reply. It dismisses dlg before parsing, because
     * this reply ends the wait that began with the sign-up click.
     */
    class SendPhoneVerificationCodeResultReceiver extends ResultReceiver {
        public SendPhoneVerificationCodeResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            dlg.dismiss();
            try {
                String result = resultData.getString("result");

                if (!result.equals("")) {
                    // Unwrap the quoted, escaped JSON string returned by the service
                    result = result.replaceFirst("\"", "");
                    int lastIdx = result.lastIndexOf("\"");
                    result = new StringBuilder(result).replace(lastIdx,lastIdx+1,"").toString().replace("\\", "");
                    JSONObject sendPhoneVerificationCodeJsonObject = new JSONObject(result);
                    // Opens VerificationCodeActivity only when Message contains "is sent",
                    // compared case-sensitively. Any other message, or an empty reply, leaves the
                    // user on this screen with nothing shown.
                    if (sendPhoneVerificationCodeJsonObject.getString("Message").contains("is sent")) {
                        Intent intent = new Intent(RegisterActivity.this,
                                VerificationCodeActivity.class);
                        intent.putExtra("clientId", clientId);
                        // The result comes back to onActivityResult under
                        // VERIFICATION_CODE_ACTIVITY_CODE.
                        startActivityForResult(intent,VERIFICATION_CODE_ACTIVITY_CODE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(RegisterActivity.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with the verification request code is handled; any other result leaves
        // this activity open. The clientId kept from the register reply becomes the client id in
        // Utils, and the user data is written to "usercreds" just as on the verified path in
        // RegisterResultReceiver.
        if (resultCode == RESULT_OK) {
            if (requestCode == VERIFICATION_CODE_ACTIVITY_CODE) {
                try {
                    Utils.setClientId(clientId);
                    SharedPreferences sharedPreferences =
                            getSharedPreferences("com.galsalin.passengerapp.usercreds", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("clientId", Utils.getClientId());
                    editor.putString("firstName", Utils.getFirstName());
                    editor.putString("lastName", Utils.getLastName());
                    editor.putString("email", Utils.getEmail());
                    editor.putString("mobile", Utils.getMobile());
                    editor.putString("accountName", Utils.getAccountName());
                    editor.putString("accountId", Utils.getAccountId());
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                setResult(RESULT_OK, null);
                finish();
            }
        }
    }
}
