package tv.elrarex.bojo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tv.elrarex.bojo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Free_Arm";
  public static final int VERSION_CODE = 21612479;
  public static final String VERSION_NAME = "4.7.9.4106";
}
