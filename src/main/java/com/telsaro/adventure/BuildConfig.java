package com.telsaro.adventure;

public final class BuildConfig {

  public static final boolean DEBUG = Boolean.parseBoolean(
    "false");

  public static final String APPLICATION_ID = "com.telsaro.adventure";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 10350252;

  public static final String VERSION_NAME = "1.350.25";
}
