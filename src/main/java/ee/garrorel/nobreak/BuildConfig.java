package ee.garrorel.nobreak;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ee.garrorel.nobreak";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 45;
  public static final String VERSION_NAME = "2.9.0";
  // Field from default config.
  public static final String LAUNCH_URL = "https://player.example/?source=apk&av=45";
  // Field from default config.
  public static final String ORIGIN = "https://player.example";
}
