/*
 * Signs a passenger in and then registers the device for push messages, through a chain of
 * background services whose replies come back to four ResultReceiver subclasses. A sign-in tap
 * validates the input and starts the login service. A reply with a Payload fills the Utils session
 * and then either asks for a phone code, which goes through VerificationCodeActivity, or saves the
 * profile at once. Both paths then fetch an FCM token, obtain a registration id and register the
 * client, after which the activity finishes with RESULT_OK. The fields clientId, FCM_token and
 * registrationId carry values between steps, so each step relies on the earlier ones having run.
 */
package com.galsalin.passengerapp.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.fragments.ResetPasswordFragment;
import com.galsalin.passengerapp.services.GetNewRegistrationIDService;
import com.galsalin.passengerapp.services.LoginService;
import com.galsalin.passengerapp.services.RegisterPushNotificationClient;
import com.galsalin.passengerapp.services.SendPhoneVerificationCodeService;
import com.galsalin.passengerapp.utils.Constants;
import com.galsalin.passengerapp.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * Request codes only need to differ, so that onActivityResult can tell the registration
     * screen's result from the code-entry screen's.
     */
    private final int REGISTER_ACTIVITY_CODE = 77;
    private final int VERIFICATION_CODE_ACTIVITY_CODE = 7;
    private EditText editText_loginEmail,editText_loginPassword;
    /**
     * Only the sign-in click creates this dialog, so it is null when the chain starts from a
     * registration result; every dismiss checks for null first.
     */
    private ProgressDialog dlg;
    LoginResultReceiver loginResultReceiver;
    SendPhoneVerificationCodeResultReceiver sendPhoneVerificationCodeResultReceiver;
    GetNewRegistrationIDResultReceiver getNewRegistrationIDResultReceiver;
    RegisterPushNotificationClientResultReceiver registerPushNotificationClientResultReceiver;
    Button button_loginSignUp, button_loginSignIn, button_loginForgotPassword;
    RelativeLayout relativeLayout_login;
    /**
     * Values handed from step to step: clientId from the login reply, FCM_token from
     * getGetNewRegistrationID, and registrationId from the registration-id reply.
     */
    String clientId,FCM_token,registrationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Each receiver is built with a Handler created here on the main thread, so its
        // onReceiveResult runs there and may show toasts and touch the dialog.
        loginResultReceiver = new LoginResultReceiver(new Handler());
        sendPhoneVerificationCodeResultReceiver = new SendPhoneVerificationCodeResultReceiver(new Handler());
        getNewRegistrationIDResultReceiver = new GetNewRegistrationIDResultReceiver(new Handler());
        registerPushNotificationClientResultReceiver = new RegisterPushNotificationClientResultReceiver(new Handler());

        relativeLayout_login = (RelativeLayout) findViewById(R.id.relativeLayout_login);

        button_loginSignUp = (Button) findViewById(R.id.button_loginSignUp);
        button_loginSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                // A RESULT_OK from this screen goes through onActivityResult straight into push
                // registration.
                startActivityForResult(intent,REGISTER_ACTIVITY_CODE);
            }
        });

        editText_loginEmail = (EditText) findViewById(R.id.editText_loginEmail);
        editText_loginPassword = (EditText) findViewById(R.id.editText_loginPassword);

        button_loginSignIn = (Button) findViewById(R.id.button_loginSignIn);
        button_loginSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String errMsg;
                StringBuilder sbErrors = new StringBuilder();
                // Builds one message for both fields. Examples: a blank email and password give
                // "Please, enter an email and password.", a malformed email with a password gives
                // "Please, enter a valid email.", and only a blank password gives "Please, enter a
                // password."
                sbErrors.append("Please, ");
                boolean validation = false;

                // The email checks are exclusive, so a blank email is not also tested for format.
                if (isEmpty(editText_loginEmail)) {
                        validation = true;
                        sbErrors.append("enter an email");
                }
                else if (!Utils.isValidEmail(editText_loginEmail.getText().toString())) {
                    validation = true;
                    sbErrors.append("enter a valid email");
                }

                if (isEmpty(editText_loginPassword)) {
                    // When an email error is already present, the password part is joined with "
                    // and" instead of starting a new phrase.
                    if (validation) {
                        sbErrors.append(" and password");
                    }
                    else{
                        sbErrors.append("enter a password");
                    }
                    validation = true;
                }

                sbErrors.append(".");

                if (validation) {
                    errMsg = sbErrors.toString();
                    Toast.makeText(LoginActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Stays shown across the whole chain; it is dismissed only on a login error, on an
                // unreadable reply or after push registration.
                dlg = new ProgressDialog(LoginActivity.this);
                dlg.setTitle("Please wait.");
                dlg.setMessage("Logging in...");
                dlg.show();

                // The entered values are sent untrimmed, and the loginResultReceiver extra lets
                // LoginService hand its reply back to LoginResultReceiver.
                Intent intent = new Intent(LoginActivity.this,LoginService.class);
                intent.putExtra(Constants.RECEIVER,loginResultReceiver);
                intent.putExtra("email", editText_loginEmail.getText().toString());
                intent.putExtra("password", editText_loginPassword.getText().toString());
                startService(intent);
            }
        });

        button_loginForgotPassword = (Button) findViewById(R.id.button_loginForgotPassword);
        button_loginForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResetPasswordFragment resetPasswordFragment;
                resetPasswordFragment = new ResetPasswordFragment();
                // Pre-fills the reset dialog with whatever is typed in the email field, which may
                // be empty.
                DialogFragment newFragment = ResetPasswordFragment.newInstance(LoginActivity.this,editText_loginEmail.getText().toString());
                newFragment.show(getFragmentManager(), "forgotPassword");
            }
        });
    }

    /**
     * Trims first, so a field holding only spaces counts as empty.
     */
    private boolean isEmpty(EditText etText) {
        return etText.getText().toString().trim().length() <= 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled child screens are ignored; only RESULT_OK continues the chain.
        if (resultCode == RESULT_OK) {

            if (requestCode == REGISTER_ACTIVITY_CODE) {


            } else if (requestCode == VERIFICATION_CODE_ACTIVITY_CODE) {
                // clientId is the field set by LoginResultReceiver before code entry began, so
                // this branch relies on that reply having arrived in this activity instance.
                Utils.setClientId(clientId);
                SharedPreferences loginSP = getSharedPreferences("com.galsalin.passengerapp.usercreds", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = loginSP.edit();
                editor.putString("clientId",Utils.getClientId());
                editor.putString("firstName",Utils.getFirstName());
                editor.putString("lastName",Utils.getLastName());
                editor.putString("email",Utils.getEmail());
                editor.putString("mobile",Utils.getMobile());
                editor.putString("accountName",Utils.getAccountName());
                editor.putString("accountId",Utils.getAccountId());
                // The same account-user rule as the verified path in LoginResultReceiver.
                editor.putBoolean("isAccountUser", Utils.getAccountName() != null && !Utils.getAccountName().equals("")
                        && Utils.getAccountId() != null && !Utils.getAccountId().equals(""));
                editor.apply();
            }

            // Both request codes lead here, so registration and verification share the
            // push-registration end of the chain.
            getGetNewRegistrationID();
        }
    }

    /**
     * Stores the current FCM token in preferences and Utils before sending it, because
     * registerPushNotificationClient later reuses the FCM_token field together with the id that
     * GetNewRegistrationIDService returns.
     */
    private void getGetNewRegistrationID(){
        FCM_token = FirebaseInstanceId.getInstance().getToken();

        SharedPreferences loginSP = getSharedPreferences("com.galsalin.passengerapp.usercreds", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginSP.edit();
        editor.putString("FCM_token",FCM_token);
        editor.apply();

        Utils.setFCM_token(FCM_token);

        Intent intent = new Intent(LoginActivity.this,GetNewRegistrationIDService.class);
        intent.putExtra(Constants.RECEIVER,getNewRegistrationIDResultReceiver);
        intent.putExtra("token", FCM_token);
        startService(intent);
    }

    /**
     * Must run after getGetNewRegistrationID. It sends the FCM_token field and the registrationId
     * set by GetNewRegistrationIDResultReceiver, and uses the Utils client id as the user name.
     */
    private void registerPushNotificationClient(){
        SharedPreferences loginSP = getSharedPreferences("com.galsalin.passengerapp.usercreds", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginSP.edit();
        editor.putString("pushNotificationRegistrationId",registrationId);
        editor.apply();

        Utils.setPushNotificationRegistrationId(registrationId);

        Intent intent = new Intent(LoginActivity.this,RegisterPushNotificationClient.class);
        intent.putExtra(Constants.RECEIVER,registerPushNotificationClientResultReceiver);
        intent.putExtra("token", FCM_token);
        intent.putExtra("registrationId", registrationId);
        intent.putExtra("username",Utils.getClientId());
        startService(intent);
    }

    /**
     * Handles the reply to the phone-code request; a JSON failure dismisses the dialog and shows a
     * generic toast.
     */
    class SendPhoneVerificationCodeResultReceiver extends ResultReceiver{
        public SendPhoneVerificationCodeResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String result;

            try{
                result = resultData.getString("result");
                if(!result.equals("")){
                    // An empty reply is ignored. Otherwise the reply is a quoted, escaped JSON
                    // string, unwrapped by dropping the first quote, the last quote and every
                    // backslash; for example "{\"Message\":\"Code is sent\"}" becomes
                    // {"Message":"Code is sent"}.
                    result = result.replaceFirst("\"","");
                    int lastIdx = result.lastIndexOf("\"");
                    result = new StringBuilder(result).replace(lastIdx, lastIdx+ 1, "").toString()
                            .replace("\\","");
                    JSONObject result_jsonObject = new JSONObject(result);

                    String text = result_jsonObject.getString("Message");
                    // Only a message containing "is sent" moves on to code entry; any other
                    // message does nothing.
                    boolean response = text.contains("is sent");

                    if (response){
                        // VerificationCodeActivity gets the clientId kept from the login reply.
                        // Its RESULT_OK under VERIFICATION_CODE_ACTIVITY_CODE makes
                        // onActivityResult save the profile.
                        Intent intent = new Intent(LoginActivity.this,VerificationCodeActivity.class);
                        intent.putExtra("clientId", clientId);
                        startActivityForResult(intent,VERIFICATION_CODE_ACTIVITY_CODE);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                if (dlg != null){
                    dlg.dismiss();
                }
                Toast.makeText(LoginActivity.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Unwraps the reply like the other receivers, but uses the unwrapped text as the registration
     * id itself instead of parsing it as JSON; an empty reply stops here.
     */
    class GetNewRegistrationIDResultReceiver extends ResultReceiver{
        public GetNewRegistrationIDResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String result;

            result = resultData.getString("result");
            if(!result.equals("")){
                result = result.replaceFirst("\"","");
                int lastIdx = result.lastIndexOf("\"");
                result = new StringBuilder(result).replace(lastIdx, lastIdx+ 1, "").toString()
                        .replace("\\","");

                registrationId = result;

                registerPushNotificationClient();
            }
        }
    }

    /**
     * Last step of the chain. resultCode and resultData are not read, so any reply dismisses the
     * dialog and finishes the activity with RESULT_OK.
     */
    class RegisterPushNotificationClientResultReceiver extends ResultReceiver{
        public RegisterPushNotificationClientResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            if (dlg != null){
                dlg.dismiss();
            }

            LoginActivity.this.setResult(Activity.RESULT_OK, null);
            LoginActivity.this.finish();
        }
    }

    /**
     * Turns the login reply into one of three outcomes: an error toast, a phone-code request, or a
     * saved session followed by push registration.
     */
    class LoginResultReceiver extends ResultReceiver{
        public LoginResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String result;

            try{
                result = resultData.getString("result");
                if(!result.equals("")){
                    result = result.replaceFirst("\"","");
                    int lastIdx = result.lastIndexOf("\"");
                    result = new StringBuilder(result).replace(lastIdx, lastIdx+ 1, "").toString()
                            .replace("\\","");
                    JSONObject result_jsonObject = new JSONObject(result);

                    JSONObject payloadJsonObject = null;

                    try{
                        // getJSONObject throws when Payload is absent or is not an object. The
                        // exception is swallowed, so the null check below treats that reply as a
                        // refusal and shows its Message.
                        payloadJsonObject = result_jsonObject.getJSONObject("Payload");
                    }
                    catch (JSONException ex){}

                    if (payloadJsonObject == null){

                        if (dlg != null){
                            dlg.dismiss();
                        }

                        Toast.makeText(LoginActivity.this, result_jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
                    }
                    else{
                        // getString and getBoolean throw if a key is missing; that JSONException
                        // reaches the outer catch and ends in the generic toast.
                        clientId = payloadJsonObject.getString("ClientId");
                        boolean isMobileVerified = payloadJsonObject.getBoolean("IsMobileVerified");
                        // Profile values go into Utils before the branch, so that either the
                        // verified path or onActivityResult after code entry can write them to
                        // preferences.
                        Utils.setFirstName(payloadJsonObject.getString("FirstName"));
                        Utils.setLastName(payloadJsonObject.getString("LastName"));
                        Utils.setEmail(payloadJsonObject.getString("Email"));
                        Utils.setMobile(payloadJsonObject.getString("Mobile"));
                        Utils.setAccountName(payloadJsonObject.getString("AccountName"));
                        Utils.setAccountId(payloadJsonObject.getString("AccountId"));

                        // On this path Utils.setClientId waits until the code is verified, so the
                        // Utils client id is not updated while verification is pending.
                        if (!isMobileVerified){
                            Intent intent = new Intent(LoginActivity.this, SendPhoneVerificationCodeService.class);
                            intent.putExtra(Constants.RECEIVER,sendPhoneVerificationCodeResultReceiver);
                            intent.putExtra("clientId", payloadJsonObject.getString("ClientId"));
                            startService(intent);
                        }
                        else{
                            Utils.setClientId(payloadJsonObject.getString("ClientId"));
                            SharedPreferences loginSP = getSharedPreferences("com.galsalin.passengerapp.usercreds", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = loginSP.edit();
                            editor.putString("clientId",Utils.getClientId());
                            editor.putString("firstName",Utils.getFirstName());
                            editor.putString("lastName",Utils.getLastName());
                            editor.putString("email",Utils.getEmail());
                            editor.putString("mobile",Utils.getMobile());
                            editor.putString("accountName",Utils.getAccountName());
                            editor.putString("accountId",Utils.getAccountId());
                            // isAccountUser is true only when both the account name and id are
                            // non-null and non-empty; for example, name "X" with id "" stores
                            // false.
                            if (Utils.getAccountName() != null && !Utils.getAccountName().equals("")
                                    && Utils.getAccountId() != null && !Utils.getAccountId().equals("")) {
                                editor.putBoolean("isAccountUser", true);
                            } else{
                                editor.putBoolean("isAccountUser", false);
                            }
                            editor.apply();

                            // Starts the push-registration steps; the dialog stays up until
                            // RegisterPushNotificationClientResultReceiver finishes the activity.
                            getGetNewRegistrationID();
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                if (dlg != null){
                    dlg.dismiss();
                }
                Toast.makeText(LoginActivity.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
