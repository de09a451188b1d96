package com.galsalin.passengerapp.utils;

/**
 * Settings for connecting to the Azure Notification Hub.
 */
public class NotificationSettings {
	public static String SenderId = "YOUR_SENDER_ID";
	public static String HubName = "YOUR_HUB_NAME";

	public static String HubListenConnectionString = "Endpoint=sb://notifications.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=YOUR_SHARED_ACCESS_KEY";
}
