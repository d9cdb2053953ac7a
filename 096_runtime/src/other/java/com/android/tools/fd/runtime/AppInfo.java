package com.android.tools.fd.runtime;

/**
 * Provides basic information about the app being deployed.
 */
@SuppressWarnings("unused")
public class AppInfo {
  /** Application id corresponding to the deployed application */
  public static String applicationId = "com.example.iut.menutoolbar";

  /**
   * Application class name. Null if no name was specified,
   * which corresponds to the standard framework application class.
   */
  public static String applicationClass = null;

  /** Token for the deployed build. */
  public static long token = -3902139847285672900L;

  /** Whether the app is using split APKs */
  public static boolean usingApkSplits = true;
}
