package com.prirorel.pirates;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.nordcurrent.piratechronicles";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "GoogleNC";
  public static final int VERSION_CODE = 8331;
  public static final String VERSION_NAME = "1.0.0";
}
