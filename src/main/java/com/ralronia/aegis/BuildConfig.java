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

  /**
   * The setting that points every host the SDK names at one base URL (such as
   * http://127.0.0.1:8080): the system property aegis.baseUrl. Unset, the named host stays.
   */
  public static String baseUrl(String named) {
    String base = System.getProperty("aegis.baseUrl");
    return base == null || base.isEmpty() ? named : base;
  }
}
