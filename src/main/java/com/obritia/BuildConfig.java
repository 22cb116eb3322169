package com.obritia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.bnpp.payfacile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bicis";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.2";
  public static final String BASE_URL = "https://functions.example/v1/";
  public static final long TIMESTAMP = 1585573300651L;
}
