package com.drarerix.candy.match.gp;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.drarerix.candy.match.gp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 17900;
  public static final String VERSION_NAME = "1.79.0";
}
