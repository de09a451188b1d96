package com.galsalin.passengerapp.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * App-wide state of the signed-in passenger and small helpers, all static. A null client id means
 * nobody is logged in.
 */
public class Utils {

    /**
     * "Cash", "Account", "Stripe", "None" or null. Starts as Cash, the method every passenger can
     * use, because some callers compare it without a null check.
     */
    public static String defaultPaymentMethod = Constants.Cash;
    public static PaymentCardsItem defaultPaymentCard;
    public static boolean isAccountUser;

    /**
     * The picture to upload, Base64 encoded.
     */
    public static String profileImage;
    public static String mCurrentPhotoPath;
    public static Bitmap croppedImage;
    public static Uri croppedImageUri;
    public static GetTimelyBookingSettingsPayload getTimelyBookingSettingsPayload;

    private static String ClientId, FirstName, LastName, Email, Mobile, AccountName, AccountId;
    private static String FCM_token, PushNotificationRegistrationId;

    public static String getClientId() {
        return ClientId;
    }

    public static void setClientId(String clientId) {
        ClientId = clientId;
    }

    public static String getFirstName() {
        return FirstName;
    }

    public static void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public static String getLastName() {
        return LastName;
    }

    public static void setLastName(String lastName) {
        LastName = lastName;
    }

    public static String getEmail() {
        return Email;
    }

    public static void setEmail(String email) {
        Email = email;
    }

    public static String getMobile() {
        return Mobile;
    }

    public static void setMobile(String mobile) {
        Mobile = mobile;
    }

    public static String getAccountName() {
        return AccountName;
    }

    public static void setAccountName(String accountName) {
        AccountName = accountName;
    }

    public static String getAccountId() {
        return AccountId;
    }

    public static void setAccountId(String accountId) {
        AccountId = accountId;
    }

    public static String getFCM_token() {
        return FCM_token;
    }

    public static void setFCM_token(String fcm_token) {
        FCM_token = fcm_token;
    }

    public static String getPushNotificationRegistrationId() {
        return PushNotificationRegistrationId;
    }

    public static void setPushNotificationRegistrationId(String pushNotificationRegistrationId) {
        PushNotificationRegistrationId = pushNotificationRegistrationId;
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Always two decimals, e.g. 3.5 gives "3.50" and 7 gives "7.00".
     */
    public static String getFormattedValue(double value) {
        DecimalFormat df = new DecimalFormat("#.##");
        df.setMinimumFractionDigits(2);
        return df.format(value);
    }

    public static double convertDistanceFromMilesToKm(double miles) {
        return miles * 1.609344;
    }

    /**
     * Returns date2 minus date1 in the given unit, truncated, e.g. 25 minutes 59 seconds later
     * gives 25 in MINUTES.
     */
    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        return timeUnit.convert(date2.getTime() - date1.getTime(), TimeUnit.MILLISECONDS);
    }
}
