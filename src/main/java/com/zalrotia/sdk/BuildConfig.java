package com.zalrotia.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalrotia.videostream_ir";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "zalrotiaBaseProduction";
  public static final int VERSION_CODE = 353;
  public static final String VERSION_NAME = "2.6.0";
}
