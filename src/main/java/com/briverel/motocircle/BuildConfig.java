package com.briverel.motocircle;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.briverel.motocircle";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2025072113;
  public static final String VERSION_NAME = "3.1.6";
  public static final String UTSVersion = "32384232433337";
  public static final String OAK = "YOUR_APP_KEY";
}
