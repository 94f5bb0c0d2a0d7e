package com.elsarel.streamshow;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.elsarel.streamshow";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 233;
  public static final String VERSION_NAME = "2.33";
}
