/* Stand-in for Azure Notification Hubs' NotificationHub (notification-hubs, not served): no hub is
 * reached; the registration of a push handle is made on the device once and kept in
 * SharedPreferences, one id per hub and handle. */
package com.microsoft.windowsazure.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class NotificationHub {

    private final String mHubPath;
    private final SharedPreferences mPreferences;

    public NotificationHub(String notificationHubPath, String connectionString, Context context) {
        mHubPath = notificationHubPath;
        mPreferences = context.getSharedPreferences("com.microsoft.windowsazure.messaging", Context.MODE_PRIVATE);
    }

    /** tags would let the hub send to groups; no hub is reached here. */
    public Registration register(String pnsHandle, String... tags) throws Exception {
        if (pnsHandle == null || pnsHandle.isEmpty()) {
            throw new IllegalArgumentException("pnsHandle");
        }
        synchronized (NotificationHub.class) {
            String key = "registration:" + mHubPath + ":" + pnsHandle;
            String registrationId = mPreferences.getString(key, null);
            if (registrationId == null) {
                registrationId = UUID.randomUUID().toString();
                mPreferences.edit().putString(key, registrationId).apply();
            }
            return new Registration(registrationId);
        }
    }
}
