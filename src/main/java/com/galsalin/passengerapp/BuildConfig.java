package com.galsalin.passengerapp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.galsalin.passengerapp.holataxi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "holataxiFlavour";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "9.2.0";
}
