/*
 * Lets a user confirm a phone number with a code the server sent, ask for another code, or change
 * the number on file. Each button starts a background service with the clientId from the launching
 * intent and one of three result receivers. The receiver later closes the shared progress dialog
 * dlg, unwraps the quoted reply and reads it as JSON. A verified code ends the activity with
 * RESULT_OK and the server's message. A changed number is stored in Utils and shared preferences,
 * and then triggers a fresh code; phone_number carries that number from the click to its reply.
 */
package com.galsalin.passengerapp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.services.SendPhoneVerificationCodeService;
import com.galsalin.passengerapp.services.UpdateMobileNumberService;
import com.galsalin.passengerapp.services.VerifyPhoneNumberService;
import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationCodeActivity extends AppCompatActivity {
    /**
     * Progress dialog of the request in flight. Each click replaces it and the matching receiver
     * dismisses whichever dialog is current at that moment, so it is always assigned and shown
     * before startService.
     */
    ProgressDialog dlg;

    /**
     * Read once from the launching intent's clientId extra and sent with every service request on
     * this screen.
     */
    String clientId;
    /**
     * Number sent in the last change request, with any leading zero removed; the update receiver
     * saves it on success, since that receiver only gets the JSON reply.
     */
    String phone_number;

    RelativeLayout relativeLayout_verificationCode;
    TextView textView_verifyPhoneNumberErrorMessage;
    LinearLayout change_mobile_number_form;
    EditText editText_verificationCode;
    Button button_verifyNumber;
    Button button_verificationRequestAnotherCode;
    Button button_verificationChangeMobileNumber;
    EditText editText_changeMobileNumber;
    Button button_changeMobileNumber;
    Button button_cancelChangeMobileNumber;

    /**
     * Held as fields so every click reuses the same instance; each one handles the replies of a
     * single service.
     */
    VerifyPhoneNumberResultReceiver verifyPhoneNumberResultReceiver;
    UpdateMobileNumberResultReceiver updateMobileNumberResultReceiver;
    SendPhoneVerificationCodeResultReceiver sendPhoneVerificationCodeResultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verification_code);

        Intent intent = getIntent();

        clientId = intent.getStringExtra("clientId");

        // Each Handler is created on the main thread, so onReceiveResult runs on the UI thread,
        // where views and dialogs may be touched.
        verifyPhoneNumberResultReceiver = new VerifyPhoneNumberResultReceiver(new Handler());
        updateMobileNumberResultReceiver = new UpdateMobileNumberResultReceiver(new Handler());
        sendPhoneVerificationCodeResultReceiver = new SendPhoneVerificationCodeResultReceiver(new Handler());

        relativeLayout_verificationCode = (RelativeLayout)findViewById(R.id.relativeLayout_verificationCode);
        textView_verifyPhoneNumberErrorMessage = (TextView)findViewById(R.id.textView_verifyPhoneNumberErrorMessage);
        change_mobile_number_form = (LinearLayout) findViewById(R.id.change_mobile_number_form);
        editText_verificationCode = (EditText)findViewById(R.id.editText_verificationCode);
        button_verifyNumber = (Button)findViewById(R.id.button_verifyNumber);
        button_verificationRequestAnotherCode = (Button)findViewById(R.id.button_verificationRequestAnotherCode);
        button_verificationChangeMobileNumber = (Button)findViewById(R.id.button_verificationChangeMobileNumber);
        editText_changeMobileNumber = (EditText)findViewById(R.id.editText_changeMobileNumber);
        button_changeMobileNumber = (Button)findViewById(R.id.button_changeMobileNumber);
        button_cancelChangeMobileNumber = (Button)findViewById(R.id.button_cancelChangeMobileNumber);

        // Tapping the code field hides any error text left over from an earlier failed
        // verification.
        editText_verificationCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textView_verifyPhoneNumberErrorMessage.setVisibility(View.GONE);
            }
        });

        button_verifyNumber.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean validationError = false;

                StringBuilder validationErrorMessage = new StringBuilder("");

                // isEmpty trims first, so a field holding only spaces gets the same prompt as a
                // blank one.
                if (isEmpty(editText_verificationCode)) {
                    validationError = true;
                    validationErrorMessage.append("Please, enter the 4 digit verification code!");
                }
                else {
                    String pinFromEditText = editText_verificationCode.getText().toString();

                    // Only a lower bound is checked: "123" is rejected, while "12345" is sent
                    // unchanged.
                    if (pinFromEditText.length() < 4) {
                        validationError = true;
                        validationErrorMessage.append("Please, enter the 4 digit verification code!");
                    }
                    else {
                        // This dialog stays up until VerifyPhoneNumberResultReceiver dismisses it.
                        dlg = new ProgressDialog(VerificationCodeActivity.this);
                        dlg.setTitle("Please wait.");
                        dlg.setMessage("Verifying phone number...");
                        dlg.show();

                        Intent intent = new Intent(VerificationCodeActivity.this, VerifyPhoneNumberService.class);

                        // A ResultReceiver is Parcelable, so it can travel in the intent and the
                        // service can answer through it.
                        intent.putExtra(Constants.RECEIVER, verifyPhoneNumberResultReceiver);

                        intent.putExtra("clientId", clientId);
                        intent.putExtra("verificationCode", pinFromEditText);

                        startService(intent);
                    }
                }

                // Both failed checks append the same sentence, so the toast never shows more than
                // one message.
                if (validationError) {
                    Toast.makeText(VerificationCodeActivity.this, validationErrorMessage.toString(),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        button_verificationRequestAnotherCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Requests a new code for the same clientId; no number is sent, and the reply goes
                // to SendPhoneVerificationCodeResultReceiver.
                dlg = new ProgressDialog(VerificationCodeActivity.this);
                dlg.setTitle("Please wait.");
                dlg.setMessage("Sending another verification code...");
                dlg.show();

                Intent intent = new Intent(VerificationCodeActivity.this, SendPhoneVerificationCodeService.class);

                intent.putExtra(Constants.RECEIVER, sendPhoneVerificationCodeResultReceiver);

                intent.putExtra("clientId", clientId);

                startService(intent);
            }
        });

        // Opens the change form prefilled with the number currently held in Utils, so the user
        // edits rather than retypes it.
        button_verificationChangeMobileNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set mobile number to change mobile number text field
                editText_changeMobileNumber.setText(Utils.getMobile());

                change_mobile_number_form.setVisibility(View.VISIBLE);
            }
        });

        button_changeMobileNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typedPhoneNumber = editText_changeMobileNumber.getText().toString();

                // Strip a leading zero
                if (!typedPhoneNumber.isEmpty() && String.valueOf(typedPhoneNumber.charAt(0)).equals("0")) {
                    // Only the first character is dropped: "0712345678" becomes "712345678", and
                    // "00712" becomes "0712".
                    typedPhoneNumber = typedPhoneNumber.substring(1);
                }
                // Kept as sent, so the saved number matches the server's.
                phone_number = typedPhoneNumber;

                int numberLength = typedPhoneNumber.length();

                dlg = new ProgressDialog(VerificationCodeActivity.this);
                dlg.setTitle("Please wait.");
                dlg.setMessage("Verifying phone number...");
                dlg.show();

                // The reply arrives in UpdateMobileNumberResultReceiver, which reads phone_number
                // set above.
                Intent intent = new Intent(VerificationCodeActivity.this, UpdateMobileNumberService.class);

                intent.putExtra(Constants.RECEIVER, updateMobileNumberResultReceiver);

                intent.putExtra("clientId", clientId);

                intent.putExtra("mobile", typedPhoneNumber);

                startService(intent);
            }
        });

        button_cancelChangeMobileNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Hide change mobile number layout
                change_mobile_number_form.setVisibility(View.GONE);
            }
        });
    }

    /**
     * True when the text is empty or whitespace only, since the length is measured after trim.
     */
    private boolean isEmpty(EditText etText) {
        return etText.getText().toString().trim().length() <= 0;
    }

    /**
     * Handles the reply to a number change. On success it chains a send-code request and stores
     * the new number; otherwise it shows the server's message in a toast.
     */
    class UpdateMobileNumberResultReceiver extends ResultReceiver {

        public UpdateMobileNumberResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Runs before parsing, so the "Verifying phone number..." dialog closes even when the
            // reply is malformed.
            dlg.dismiss();

            try {
                String result = resultData.getString("result");

                // An empty reply does nothing beyond closing the dialog.
                if (!result.equals("")) {

                    // Unwrap the quoted, escaped JSON string
                    result = result.replaceFirst("\"", "");
                    // Example: the reply "{\"Message\":\"ok\"}" with outer quotes loses its first
                    // quote above, then its last quote here, then every backslash, leaving
                    // {"Message":"ok"} for JSONObject.
                    int lastIdx = result.lastIndexOf("\"");
                    result = new StringBuilder(result).replace(lastIdx, lastIdx + 1, "").toString();
                    result = result.replace("\\", "");

                    JSONObject result_jsonObject = new JSONObject(result);

                    // getJSONObject and getBoolean throw JSONException if Payload or
                    // isMobileUpdated is missing. The catch then skips the rest and says so.
                    boolean isMobileUpdated = result_jsonObject.getJSONObject("Payload")
                            .getBoolean("isMobileUpdated");

                    if (isMobileUpdated) {
                        // Success asks for a code to the new number; this new dialog replaces dlg
                        // and is later dismissed by SendPhoneVerificationCodeResultReceiver.
                        dlg = new ProgressDialog(VerificationCodeActivity.this);
                        dlg.setTitle("Please wait.");
                        dlg.setMessage("Sending a verification code...");
                        dlg.show();

                        Intent intent = new Intent(VerificationCodeActivity.this, SendPhoneVerificationCodeService.class);

                        intent.putExtra(Constants.RECEIVER, sendPhoneVerificationCodeResultReceiver);

                        intent.putExtra("clientId", clientId);

                        startService(intent);

                        change_mobile_number_form.setVisibility(View.GONE);

                        //Update global mobile variable
                        Utils.setMobile(phone_number);

                        // Utils.setMobile runs first, so the value written below is the new
                        // number.
                        SharedPreferences sharedPreferences = getSharedPreferences("com.galsalin.passengerapp.usercreds",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        editor.putString("mobile", Utils.getMobile());

                        // apply writes the preference in the background without blocking the UI
                        // thread.
                        editor.apply();
                    }
                    else {
                        // Message is read only on this branch; if it is missing, the catch shows
                        // the generic toast instead.
                        String message = result_jsonObject.getString("Message");
                        // show the error message to the user
                        Toast.makeText(VerificationCodeActivity.this,
                                message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(VerificationCodeActivity.this,
                        "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handles replies to send-code requests, both from the request-another-code button and from a
     * successful number change. It closes the dialog and parses the reply, but shows nothing to
     * the user; parse errors are only logged.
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

                    result = result.replaceFirst("\"", "");
                    int lastIdx = result.lastIndexOf("\"");
                    result = new StringBuilder(result).replace(lastIdx, lastIdx + 1, "").toString();
                    result = result.replace("\\", "");

                    JSONObject result_jsonObject = new JSONObject(result);

                    String message = result_jsonObject.getString("Message");

                    message.contains("is sent");
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the reply to a code check. Success closes this screen with the server's message, and
     * failure shows text in the inline error view.
     */
    class VerifyPhoneNumberResultReceiver extends ResultReceiver {

        public VerifyPhoneNumberResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            dlg.dismiss();

            try {
                String result = resultData.getString("result");

                if (!result.equals("")) {

                    result = result.replaceFirst("\"", "");
                    int lastIdx = result.lastIndexOf("\"");
                    result = new StringBuilder(result).replace(lastIdx, lastIdx + 1, "").toString();
                    result = result.replace("\\", "");

                    JSONObject result_jsonObject = new JSONObject(result);
                    String message = result_jsonObject.getString("Message");

                    // The match is case-sensitive, so only a Message containing lower-case
                    // "success" counts as verified; any other Message takes the error branch.
                    if (message.contains("success")){
                        // send the message
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("message", message);
                        // The caller that started this screen receives RESULT_OK with the server's
                        // message in the message extra, and finish removes the code screen.
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    } else {
                        // show the error message to the user
                        textView_verifyPhoneNumberErrorMessage.setText(message);
                        textView_verifyPhoneNumberErrorMessage.setVisibility(View.VISIBLE);
                    }
                }
            }
            catch (JSONException e) {
                // Unlike the update receiver, a parse failure here goes to the inline error view
                // rather than a toast, and it stays visible until the code field is tapped.
                e.printStackTrace();
                textView_verifyPhoneNumberErrorMessage.setText("Sorry, something went wrong");
                textView_verifyPhoneNumberErrorMessage.setVisibility(View.VISIBLE);
            }
        }
    }
}
