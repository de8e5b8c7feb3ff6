package com.evvavio.evvavio;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evvavio.evvavio";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1601431201;
  public static final String VERSION_NAME = "1.43.12";
}
