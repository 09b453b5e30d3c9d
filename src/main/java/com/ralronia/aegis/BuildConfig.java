package com.ralronia.aegis;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.ralronia.aegis";
  public static final String BUILD_TYPE = "release";
  /**
   * vdo version code.
   */
  public static final int VDO_VERSION_CODE = 147;
  /**
   * vdo version name
   */
  public static final String VDO_VERSION_NAME = "1.29.10";
  /**
   * base urls for api
   */
  public static final String BASE_URL_DEV = "https://dev.ralronia.com";
  public static final String BASE_URL_META = "https://meta.ralronia.com";
  public static final String MEDIA3_VERSION = "1.8.0";
}
