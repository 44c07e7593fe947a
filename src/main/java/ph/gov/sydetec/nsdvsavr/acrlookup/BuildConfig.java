package ph.gov.sydetec.nsdvsavr.acrlookup;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ph.gov.sydetec.nsdvsavr.acrlookup";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "01.05.00.202205";
  public static final int VERSION_CODE = 20;
}
