package cn.zensavex.game.and.fortress;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.zensavex.game.and.fortress";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 36341;
  public static final String VERSION_NAME = "1.8.05";
}
