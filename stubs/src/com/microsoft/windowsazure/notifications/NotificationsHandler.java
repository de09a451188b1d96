/* Stand-in for Azure Notification Hubs' NotificationsHandler (notifications-handler, not served):
 * what the app extends to receive its pushes. */
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

public class NotificationsHandler {

    /** bundle holds the push's data. */
    public void onReceive(Context context, Bundle bundle) {
    }
}
