package com.melvenex.plane;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.melvenex.plane";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hkdmx60743";
  public static final int VERSION_CODE = 10010002;
  public static final String VERSION_NAME = "1.1.2";
}
