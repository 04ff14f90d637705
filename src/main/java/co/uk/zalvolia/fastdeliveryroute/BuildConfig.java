package co.uk.zalvolia.fastdeliveryroute;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "co.uk.zalvolia.fastdeliveryroute";
  @Deprecated
  public static final String PACKAGE_NAME = "co.uk.zalvolia.fastdeliveryroute";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fdrflavor";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final boolean ADS_BY_DEFAULT = true;
}
