package cn.pelleto.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.yzd.app.waiter";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "waiter";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "2.0.1";
  // Field from default config.
  public static final String HOME_URL = "https://p.appserver.example:9443";
  public static final boolean IS_FIRST = true;
}
