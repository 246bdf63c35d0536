package website.jasim_pos.wadeh;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "website.jasim_pos.wadeh";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "universal";
  public static final int VERSION_CODE = 10018;
  public static final String VERSION_NAME = "1.0.18";
}
