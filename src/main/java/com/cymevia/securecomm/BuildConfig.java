package com.cymevia.securecomm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cymevia.securecomm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 430;
  public static final String VERSION_NAME = "2.9.11";
  public static final int ENV_CODE = 0;
  public static final int PUSH_CODE = 0;
}
