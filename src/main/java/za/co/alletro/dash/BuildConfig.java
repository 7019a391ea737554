package za.co.alletro.dash;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "za.co.alletro.dash";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 62;
  public static final String VERSION_NAME = "1.2.19";
  // Fields from build type: release
  public static final boolean IS_LOCAL = false;
  public static final boolean IS_STAGING = false;
}
