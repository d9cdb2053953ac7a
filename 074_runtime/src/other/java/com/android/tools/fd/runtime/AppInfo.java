package com.android.tools.fd.runtime;

/**
 * Information about the application being built/deployed.
 */
public class AppInfo {
  /**
   * Non-final, so readers get the runtime value, not a compile-time-inlined constant.
   */
  public static String applicationId = "com.example.demolunarlanderplus";
  public static String applicationClass = null;
  public static long token = 0L;
  public static boolean usingApkSplits = true;
}
