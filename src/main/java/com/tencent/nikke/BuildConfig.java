package com.tencent.nikke;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tencent.nikke";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "yongxinga2";
  public static final int VERSION_CODE = 211001;
  public static final String VERSION_NAME = "2.11.1";
}
