package ru.draralor.automap.driver;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.rekod.ksm.driver";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "rekodDriver";
  public static final int VERSION_CODE = 56;
  public static final String VERSION_NAME = "2.7";
  public static final int RATING_THRESHOLD = 5;
  public static final boolean ALLOW_PREF_MAP_STYLE = true;
  public static final String REVIEW_URL = "https://play.google.com/store/apps/details?id=ru.draralor.automap.driver";
  public static final String SUPPORT_MAIL = "support@mail.example";
}
