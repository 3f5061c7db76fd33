package be.pellatix.red.mobile.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "be.pellatix.red.mobile.android.vac";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vacatureApiProduction";
  public static final int VERSION_CODE = 24645106;
  public static final String VERSION_NAME = "2.4.2";
  // Fields from build type: release
  // Fields from the variant
  public static final String COMSCORE_C2_VALUE = "";
  public static final String COMSCORE_MEDIA_BRAND = "";
  public static final String COMSCORE_PUBLISHER_SECRET = "";
  public static final String COMSCORE_APP_NAME = "";
  public static final String KRUX_CONFIG_ID = "";
  public static final boolean USE_COMSCORE = false;
  public static final boolean USE_KRUX = false;
  public static final boolean USE_IAP = true;
  public static final boolean STETHO_ENABLED = false;
  public static final boolean ENABLE_WEB_DEBUGGING = false;
  // Fields from product flavor: vacatureApiProduction
  public static final String FLAVOR_target = "apiProduction";
  public static final String FLAVOR_publication = "vacature";
}
