/* Stand-in for Azure Notification Hubs' NotificationsBroadcastReceiver (notifications-handler, not
 * served): declared in the manifest for com.google.android.c2dm.intent.RECEIVE, it hands each push
 * the host delivers to the handler that NotificationsManager kept. */
package com.microsoft.windowsazure.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String handlerClass = context.getSharedPreferences(NotificationsManager.PREFERENCES, Context.MODE_PRIVATE)
                .getString(NotificationsManager.HANDLER_CLASS, null);
        if (handlerClass == null) {
            return;
        }
        try {
            NotificationsHandler handler = (NotificationsHandler) Class.forName(handlerClass)
                    .getDeclaredConstructor().newInstance();
            handler.onReceive(context, intent.getExtras());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make the notifications handler " + handlerClass, e);
        }
    }
}
