package com.melneria.dranoro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.melneria.dranoro";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2024.8.0.112";
  public static final int VERSION_CODE = 1085;
}
