/*
 * Static, publicly writable application settings with fixed starting values.
 */
package com.android.tools.fd.runtime;

public class AppInfo {
  public static String applicationId = "com.example.photobook";
  /**
   * Null until assigned, so readers must handle the unset case.
   */
  public static String applicationClass = null;
  public static long token = 0L;
  public static boolean usingApkSplits = false;
}
