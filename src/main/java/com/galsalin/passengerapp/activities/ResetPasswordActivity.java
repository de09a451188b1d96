/*
 * Lets the user reset a password with an email, a reset code and a new password. The email field
 * is prefilled from the launching intent's "email" extra. The button validates the code and
 * password, then starts ResetPasswordService with ResetPasswordResultReceiver attached. The
 * receiver closes the progress dialog, then either finishes with RESULT_OK and the server's
 * message or shows that message in the error TextView.
 */
package com.galsalin.passengerapp.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.services.ResetPasswordService;
import com.galsalin.passengerapp.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends AppCompatActivity {
    /**
     * Created on each submit and dismissed at the start of every receiver callback.
     */
    private ProgressDialog dlg;

    EditText editText_resetPasswordEmail;
    EditText editText_resetPasswordCode;
    EditText editText_resetPasswordNewPassword;
    Button button_resetPassword;

    /**
     * One error line shared by validation and server replies; clicking any of the three fields
     * hides it.
     */
    TextView textView_resetPasswordErrorMessage;
    ResetPasswordResultReceiver resetPasswordResultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        // The Handler created on the main thread makes onReceiveResult run on the UI thread, so
        // the callback can update views.
        resetPasswordResultReceiver = new ResetPasswordResultReceiver(new Handler());
        textView_resetPasswordErrorMessage = (TextView) findViewById(R.id.textView_resetPasswordErrorMessage);

        editText_resetPasswordEmail = (EditText) findViewById(R.id.editText_resetPasswordEmail);
        editText_resetPasswordEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textView_resetPasswordErrorMessage.setVisibility(View.GONE);
            }
        });

        editText_resetPasswordCode = (EditText) findViewById(R.id.editText_resetPasswordCode);
        editText_resetPasswordCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textView_resetPasswordErrorMessage.setVisibility(View.GONE);
            }
        });

        editText_resetPasswordNewPassword = (EditText) findViewById(R.id.editText_resetPasswordNewPassword);
        editText_resetPasswordNewPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textView_resetPasswordErrorMessage.setVisibility(View.GONE);
            }
        });

        button_resetPassword = (Button) findViewById(R.id.button_resetPassword);
        button_resetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first failing rule is shown, and the email field is not checked here.
                if (isEmpty(editText_resetPasswordCode)) {
                    textView_resetPasswordErrorMessage.setText("Please, enter the reset code.");
                    textView_resetPasswordErrorMessage.setVisibility(View.VISIBLE);
                } else if (editText_resetPasswordCode.getText().length() < 6) {
                    textView_resetPasswordErrorMessage.setText("Please, enter a valid reset code.");
                    textView_resetPasswordErrorMessage.setVisibility(View.VISIBLE);
                } else if (isEmpty(editText_resetPasswordNewPassword)) {
                    textView_resetPasswordErrorMessage.setText("Please, enter the new password code.");
                    textView_resetPasswordErrorMessage.setVisibility(View.VISIBLE);
                } else {
                    dlg = new ProgressDialog(ResetPasswordActivity.this);
                    dlg.setTitle("Please wait.");
                    dlg.setMessage("Resetting password...");
                    dlg.show();
                    Intent intent = new Intent(ResetPasswordActivity.this, ResetPasswordService.class);
                    intent.putExtra(Constants.RECEIVER, resetPasswordResultReceiver);
                    // The email is sent exactly as it appears in the field, whether prefilled or
                    // edited.
                    intent.putExtra("email", editText_resetPasswordEmail.getText().toString());
                    intent.putExtra("resetCode", editText_resetPasswordCode.getText().toString());
                    intent.putExtra("newPassword", editText_resetPasswordNewPassword.getText().toString());
                    startService(intent);
                }
            }
        });

        // The prefill runs after the listeners are set; if the extra is missing, getStringExtra
        // returns null.
        String email = getIntent().getStringExtra("email");
        editText_resetPasswordEmail.setText(email);
    }

    /**
     * Text made only of whitespace counts as empty.
     */
    private boolean isEmpty(EditText etText) {
        if (etText.getText().toString().trim().length() > 0)
            return false;
        else
            return true;
    }

    class ResetPasswordResultReceiver extends ResultReceiver {
        public ResetPasswordResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Dismissed before parsing, so every outcome clears the dialog, including an empty
            // reply or a JSON failure.
            dlg.dismiss();
            try {
                String result = resultData.getString("result");
                String email = resultData.getString("email");

                // An empty reply changes nothing else on screen.
                if (!result.equals("")) {
                    // Unwrap the quoted, escaped JSON string returned by the service
                    result = result.replaceFirst("\"", "");
                    int lastIdx = result.lastIndexOf("\"");
                    // Removes the last quote and every backslash, turning the quoted reply into
                    // plain JSON.
                    result = new StringBuilder(result).replace(lastIdx,lastIdx+1,"").toString().replace("\\", "");
                    JSONObject result_jsonObject = new JSONObject(result);
                    String message = result_jsonObject.getString("Message");
                    // Success is detected by a case-sensitive "success" substring in Message. The
                    // message goes back to the caller in the "message" extra.
                    if (message.contains("success")) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("message", message);
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    } else {
                        // Any other message is shown as the error, and the screen stays open for
                        // another try.
                        textView_resetPasswordErrorMessage.setText(message);
                        textView_resetPasswordErrorMessage.setVisibility(View.VISIBLE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                textView_resetPasswordErrorMessage.setText("Sorry, something went wrong");
                textView_resetPasswordErrorMessage.setVisibility(View.VISIBLE);
            }
        }
    }
}
