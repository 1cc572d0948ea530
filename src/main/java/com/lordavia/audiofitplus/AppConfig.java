/*
 * Compile-time build constants (debug flag, build type, flavor, version code and name, application
 * id values), all static finals read without creating an instance.
 */
package com.lordavia.audiofitplus;

public final class AppConfig {
  public static final boolean DEBUG = false;
  public static final String SDK_PACKAGE = "com.test.sdk.ngach";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "google_free";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "1.0.0";
  public static final String APPLICATION_ID_SUFFIX = "";
  public static final String APPLICATION_ID = "com.example.djmixerstudio.pro2";
}
