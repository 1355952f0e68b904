package com.jalbetec;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.jalbetec";
  public static final String BUILD_TYPE = "release";
  public static final boolean ENABLE_ZEGO = true;
  public static final boolean ENABLE_BIGO = false;
  public static final String AMS_PRODUCT = "linky";
  public static final boolean ENABLE_TTT = false;
  public static final boolean ENABLE_ZORRO = true;
  public static final boolean ENABLE_ZEGO_GAME = false;
  public static final boolean ENABLE_STARI = false;
  public static final String AMS_BUILD_TIME = "2026-10-26T15:05:42.613592";
  public static final String AMS_SCENARIO = "live";
  public static final String AMS_VERSION = "3.3.90-3.0";
}
