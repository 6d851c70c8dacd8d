package co.bridador.streams;

/** Generated at build time. */
public final class BuildConfig {
  public static final String APPLICATION_ID = "co.bridador.streams";
  public static final String BUILD_TYPE = "debug";
  public static final String DEFAULT_BASE_URL = "https://media.example";
  public static final String VERSION_NAME = "0.14.0";
  public static final int VERSION_CODE = 22;
  public static final boolean SIDELOAD_UPDATES = true;
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
