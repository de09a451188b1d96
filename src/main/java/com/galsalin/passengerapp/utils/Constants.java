/*
 * Gathers the fixed strings and numbers the app compares against: server base addresses, operator
 * ids, order and driver states, payment method names, and car-type names and numbers. It also
 * holds the payment and trip mode codes. Every member is a static final compile-time constant, so
 * Java copies its value into each class that uses it, and changing one needs those classes
 * rebuilt.
 */
package com.galsalin.passengerapp.utils;

/**
 * Defines application-wide constants.
 */
public final class Constants {

    // App name and version number
    public static final String AppVersion = "v8.7.0";
    /**
     * Built at compile time as "Android ", then a space, then AppVersion, so it changes whenever
     * AppVersion does.
     */
    public static final String AppNameAndVersion = "Android " + AppVersion;

    // Taxi operator identifiers
    public static final String EPASSENGER = "epassenger";
    public static final String MMCARS = "mmoperator";
    public static final String DACIANS = "dacoperator";
    public static final String ZOOM = "zoom";
    public static final String HOLATAXI = "isih777";
    public static final String ASAPP = "ASAPP";
    public static final String LOOKTAXI = "looktaxi";
    public static final String JIMMYSTAXIS = "Jimmystaxis";
    public static final String MANCHESTERTAXI = "manchestertaxi";
    public static final String NINESIXSIXCARS = "Admin";
    public static final String ITAXIEXETER = "Itaxiexe";
    public static final String CLOUDCARS = "cloudcars";
    public static final String COMPAREMANANDVAN = "admin0650";
    public static final String UNIONCARS = "Union";
    public static final String CONNEXIONCARS = "Connexion";
    public static final String ARIELTAXIS = "Arendtecltd";
    public static final String UNITYCARS = "unity";
    public static final String WADDENA = "mezo321";
    public static final String A2BBEDWORTHTAXIS = "Shaholid";
    public static final String KIDSGUARDIANS = "kidsguardians";
    public static final String MEL24SEVENTAXI = "mel24seven";
    public static final String ALCHEMYGLOBAL = "AlchemyOps";
    public static final String OTH = "othminicabs";
    public static final String KULOCAR = "kulocar";
    public static final String SHIELD = "shieldexecutive";
    public static final String S7LOGISTICS = "S7Logistics";
    public static final String MOCAB = "MoCabSystem";
    public static final String RIDEHAIL = "ridehail";

    /**
     * Three base addresses for the server API. FlavourConstants.url_address selects LIVE_URL.
     */
    public static final String TEST_URL = "https://test-api.example/api";
    public static final String LIVE_URL = "https://api.example/api";

    public static final String LOCALHOST_URL = "https://tunnel.example/api";

    public static final String PACKAGE_NAME = "com.galsalin.passengerapp";

    /**
     * Each key is the package name plus a suffix, so the keys are specific to this app's package.
     */
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";

    public static final String TAG = "MSG";

    public static final String DummyClientId = "1";

    /**
     * Payment model names, compared as exact strings.
     */
    public static final String PAYMENT_MODEL_FIXED = "Fixed";
    public static final String PAYMENT_MODEL_METER = "Meter";
    public static final String PAYMENT_MODEL_TIMELY = "Timely";

    /**
     * Order states. "Allocated" appears both here and among the driver statuses, so that string
     * alone does not tell which group it came from; compare it against the constants of the group
     * you expect.
     */
    public static final String ORDER_STATE_NOTALLOCATED = "NotAllocated";
    public static final String ORDER_STATE_ALLOCATED = "Allocated";
    public static final String ORDER_STATE_INPROGRESS = "InProgress";
    public static final String ORDER_STATE_COMPLETE = "Complete";
    public static final String ORDER_STATE_CANCELLED = "Cancelled";
    public static final String ORDER_STATE_NODRIVERS = "NoDrivers";
    public static final String ORDER_STATE_LATER = "Later";
    public static final String ORDER_STATE_NOSHOW = "NoShow";
    public static final String ORDER_STATE_MISSED = "Missed";
    public static final String ORDER_STATE_HOLD = "Hold";

    public static final String DRIVER_STATUS_DRIVING_TO_PICKUP = "DrivingToPickup";
    public static final String DRIVER_STATUS_ALLOCATED = "Allocated";
    public static final String DRIVER_STATUS_ARRIVED_AT_PICKUP = "ArrivedAtPickup";
    public static final String DRIVER_STATUS_DRIVING_TO_DESTINATION = "DrivingToDestination";

    /**
     * Payment method names. The card adapter matches Cash and Account against card brands ignoring
     * case when drawing rows, but it compares Utils.defaultPaymentMethod exactly with Stripe, Cash
     * or Account.
     */
    public static final String Braintree = "Braintree";
    public static final String Stripe    = "Stripe";
    public static final String Cash      = "Cash";
    public static final String Account   = "Account";

    /**
     * Result codes, 0 for success and 1 for failure.
     */
    public static final int    SUCCESS_RESULT = 0;
    public static final int    FAILURE_RESULT = 1;

    /**
     * Car-type names, one for each car-type number further down.
     */
    public static final String CAR_TEXT         = "Car";
    public static final String MPV_TEXT         = "MPV";
    public static final String MINIBUS_TEXT     = "MiniBus";
    public static final String COACH_TEXT       = "Coach";
    public static final String EXEC_TEXT        = "ExecutiveCar";
    public static final String EXECMPV_TEXT     = "ExecutiveMPV";
    public static final String LUX_TEXT         = "LuxuryCar";
    public static final String MPV7_TEXT        = "MPV7";
    public static final String ESTATE_TEXT      = "EstateCar";
    public static final String BLACKCAB_TEXT    = "BlackCab";
    public static final String GIANT_VAN_TEXT   = "GiantVan";
    public static final String LARGE_VAN_TEXT   = "LargeVan";
    public static final String MEDIUM_VAN_TEXT  = "MediumVan";
    public static final String SMALL_VAN_TEXT   = "SmallVan";
    public static final String MOTORCYCLE_TEXT  = "MotorCycle";
    public static final String PRESTIGE_CAR_TEXT = "PrestigeCar";
    public static final String TUKTUK_TEXT       = "TukTuk";
    public static final String NANO_CAR_TEXT     = "NanoCar";

    /**
     * These codes reuse numbers across groups: CashOnly and Standard are 0, CashAndCard and
     * WaitinForDriverToPickup are 1, and TravelingToDestination and CardOnly are 2. A bare int
     * therefore does not say which group it belongs to.
     */
    public static final int CashOnly             = 0;
    public static final int Standard             = 0;
    public static final int CashAndCard          = 1;
    public static final int TravelingToDestination = 2;
    public static final int CardOnly             = 2;
    public static final int CashAndCardComingSoon= 3;
    public static final int WaitinForDriverToPickup = 1;

    /**
     * Car-type numbers run 1 to 18, each distinct and none of them 0.
     * FlavourConstants.defaultCarType uses CAR.
     */
    public static final int CAR          = 1;
    public static final int MPV          = 2;
    public static final int MINIBUS      = 3;
    public static final int COACH        = 4;
    public static final int EXEC         = 5;
    public static final int LUX          = 6;
    public static final int EXECMPV      = 7;
    public static final int ESTATE       = 8;
    public static final int MPV7         = 9;
    public static final int BLACKCAB     = 10;
    public static final int SMALLVAN     = 11;
    public static final int MEDIUMVAN    = 12;
    public static final int LARGEVAN     = 13;
    public static final int GIANTVAN     = 14;
    public static final int MOTORCYCLE   = 15;
    public static final int PRESTIGECAR  = 16;
    public static final int TUKTUK       = 17;
    public static final int NANOCAR      = 18;
}
