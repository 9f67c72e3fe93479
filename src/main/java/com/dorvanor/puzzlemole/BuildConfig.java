package com.dorvanor.puzzlemole;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dorvanor.puzzlemole";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleiapNogameNotrack";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.0.0";
  // Field from product flavor: notrack
  public static final String FLAVOR_analytics = "notrack";
  // Field from product flavor: googleiap
  public static final String FLAVOR_iap = "googleiap";
  // Field from product flavor: nogame
  public static final String FLAVOR_game = "nogame";
}
