package com.galsalin.passengerapp.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.activities.MainActivity;
import com.microsoft.windowsazure.notifications.NotificationsHandler;

/**
 * Shows each push about an order as a notification whose tap opens MainActivity on that order.
 * A push carries the keys "message" (the text shown), "OrderId" (the order's numeric id),
 * "State" (the order's new state) and, when State is Complete, "Price" (the final fare, e.g.
 * "12.50").
 */
public class PushNotificationHandler extends NotificationsHandler {

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "orders";

    @Override
    public void onReceive(Context context, Bundle bundle) {
        String message = bundle.getString("message");
        String orderId = bundle.getString("OrderId");

        // A journey that ended while the main screen was away gets its arrival dialog there when
        // the screen comes back (MainActivity.onResume).
        if (Constants.ORDER_STATE_COMPLETE.equals(bundle.getString("State"))
                && MainActivity.mainActivity != null && !MainActivity.isVisible) {
            MainActivity.mainActivity.isArrivalInfoDialogPending = true;
            MainActivity.mainActivity.pendingPrice = bundle.getString("Price");
        }

        Intent intent = new Intent(context, MainActivity.class);
        // MainActivity is singleTop, so a running one gets the order through onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (orderId != null) {
            intent.putExtra("pushOrderId", Integer.parseInt(orderId));
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    "Orders", NotificationManager.IMPORTANCE_DEFAULT));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
