package com.galsalin.passengerapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.galsalin.passengerapp.utils.NotificationSettings;
import com.galsalin.passengerapp.utils.Utils;
import com.microsoft.windowsazure.messaging.NotificationHub;

/**
 * Registers this device's push token with the notification hub named in NotificationSettings and
 * keeps the registration id where the app reads it: Utils and the user credentials preferences.
 * Nothing is reported back; a failure is only logged.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            NotificationHub hub = new NotificationHub(NotificationSettings.HubName,
                    NotificationSettings.HubListenConnectionString, this);
            String registrationId = hub.register(Utils.getFCM_token()).getRegistrationId();
            Log.d(TAG, "Registered with the notification hub: " + registrationId);

            SharedPreferences.Editor editor = getSharedPreferences("com.galsalin.passengerapp.usercreds",
                    MODE_PRIVATE).edit();
            editor.putString("pushNotificationRegistrationId", registrationId);
            editor.apply();
            Utils.setPushNotificationRegistrationId(registrationId);
        } catch (Exception e) {
            Log.e(TAG, "Failed to register with the notification hub", e);
        }
    }
}
