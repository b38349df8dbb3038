package com.prilatro.orthodoxcalendar;

public final class BuildConfig {
  public static final boolean DEBUG = false;  public static final String APPLICATION_ID = "com.prilatro.orthodoxcalendar";
  public static final String BUILD_TYPE = "release";  public static final String VERSION_NAME = "1.8";
  public static final int VERSION_CODE = 9;
}
