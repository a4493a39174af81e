package jp.co.galmemex.biz.util.rfid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.galmemex.biz.util.rfid.tec";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tecUF2200";
  public static final int VERSION_CODE = 25121601;
  public static final String VERSION_NAME = "1.2.0_r25121601";
}
