package com.hg.app;

public final class BuildConfig {
  public static final boolean DEBUG = ${buildconfig.debug};
  public static final String APPLICATION_ID = "com.hg.app";
  public static final String BUILD_TYPE = "${buildconfig.buildType}";
  public static final String VERSION_NAME = "2.0.5";
  public static final int VERSION_CODE = 103;

  /** Primary API endpoint. */
  public static final String API_SEED = "https://api-primary.example/api";
  /** Fallback API endpoint. */
  public static final String API_SEED_BACKUP = "https://api-backup.example/api";
  public static final String APP_DEV_DEVICE_IP = "";
  public static final boolean HAS_FIREBASE = true;
}
