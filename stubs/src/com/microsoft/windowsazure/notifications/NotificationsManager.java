/* Stand-in for Azure Notification Hubs' NotificationsManager (notifications-handler, not served):
 * keeps the handler class in SharedPreferences, so that NotificationsBroadcastReceiver finds it
 * in any later process. No push service is registered with, so the sender id is not needed. */
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.content.SharedPreferences;

public class NotificationsManager {

    static final String PREFERENCES = "com.microsoft.windowsazure.notifications";
    static final String HANDLER_CLASS = "handlerClass";

    private NotificationsManager() {
    }

    public static void handleNotifications(Context context, String senderId,
                                           Class<? extends NotificationsHandler> notificationsHandlerClass) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        preferences.edit().putString(HANDLER_CLASS, notificationsHandlerClass.getName()).apply();
    }
}
