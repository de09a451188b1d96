/*
 * Fixes the settings of one app build: its operator id, server address, payment method, default
 * car type, which car types are served, and feature switches. Each value is a compile-time
 * constant taken from Constants or a literal, except placeSearchBounds, which is built when the
 * class is first loaded.
 */
package com.galsalin.passengerapp.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class FlavourConstants {

    public static final boolean doPhoneVerification = true;
    /**
     * CAR, whose isCARserved flag below is true.
     */
    public static final int defaultCarType = Constants.CAR;
    /**
     * 0 is the value of both Constants.CashOnly and Constants.Standard.
     */
    public static final int selectedPaymentStrategy = 0;
    public static final boolean isDropoffRequired = false;
    public static final String paymentMethod = Constants.Stripe;

    // Taxi operator identifier
    public static final String taxiOperatorId = Constants.HOLATAXI;

    // Authority of the app's file provider
    public static final String fileProvider = "com.galsalin.passengerapp.holataxi.fileprovider";

    // Base URL of the server API
    public static final String url_address = Constants.LIVE_URL;

    /**
     * One served flag per car type in Constants. Only CAR and ESTATE are true here.
     */
    public static final boolean isMPVserved = false;
    public static final boolean isMINIBUSserved = false;
    public static final boolean isCOACHserved = false;
    public static final boolean isEXECserved = false;
    public static final boolean isLUXserved = false;
    public static final boolean isEXECMPVserved = false;
    public static final boolean isMPV7served = false;
    public static final boolean isESTATEserved = true;
    public static final boolean isBLACKCABserved = false;
    public static final boolean isSMALLVANserved = false;
    public static final boolean isMEDIUMVANserved = false;
    public static final boolean isLARGEVANserved = false;
    public static final boolean isGIANTVANserved = false;
    public static final boolean isMOTORCYCLEserved = false;
    public static final boolean isCARserved = true;
    public static final boolean isPRESTIGECARserved = false;
    public static final boolean isTUKTUKserved = false;
    public static final boolean isNANOCARserved = false;
    public static final int phoneNumberLength = 12;
    public static final boolean isAdvancedBookingEnabled = true;
    public static final boolean showLogoAboveSplashBackgroundImage = true;
    public static final boolean isTimelyBookingEnabled = false;
    public static final boolean isDropoffPostCodeVisible = true;
    public static final boolean isCountryCodeClickable = true;

    /**
     * The builder returns the smallest box holding both points: south-west corner (9.598042,
     * -119.575195) and north-east corner (34.576691, -84.594727). That is about 25 degrees of
     * latitude by 35 degrees of longitude.
     */
    public static final LatLngBounds placeSearchBounds= new LatLngBounds.Builder()
            .include(new LatLng(9.598042, -119.575195))
            .include(new LatLng(34.576691, -84.594727)).build();
}
