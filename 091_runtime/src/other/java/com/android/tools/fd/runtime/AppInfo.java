package com.android.tools.fd.runtime;

/** Information about the application instant run is attempting to patch in */
public class AppInfo {
  /**
   * Not final, so callers read these at runtime instead of inlining them.
   */
  public static String applicationId = "com.example.demo_user.imoocdemo";
  public static String applicationClass = null;
  public static long token = 6674256415827176473L;
  public static boolean usingApkSplits = false;
}
