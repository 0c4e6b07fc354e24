package kg.sn.mobile.core;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "kg.sn.mobile.core";
  /**
   * SN API origin (scheme://host[:port]).
   */
  public static final String SN_API_ORIGIN = "${sn.api.origin}";
}
