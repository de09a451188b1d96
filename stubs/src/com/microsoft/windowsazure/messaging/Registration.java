/* Stand-in for Azure Notification Hubs' Registration (notification-hubs, not served): a device's
 * registration with a hub. */
package com.microsoft.windowsazure.messaging;

public class Registration {

    private final String mRegistrationId;

    Registration(String registrationId) {
        mRegistrationId = registrationId;
    }

    public String getRegistrationId() {
        return mRegistrationId;
    }
}
