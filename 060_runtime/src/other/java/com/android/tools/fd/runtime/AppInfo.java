package com.android.tools.fd.runtime;

/** Information about the current application during runtime */
public class AppInfo {
  public static String applicationId = "com.example.sampleuser.app67";

  /** Name of the application class, if any */
  public static String applicationClass = null;

  /**
   * Public, static and not final, so any class can reassign this shared value.
   */
  public static long token =
      -699604499474264150L;

  /** Whether split-apks are in use */
  public static boolean usingApkSplits = false;
}
