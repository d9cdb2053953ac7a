package com.android.tools.ir.server;

/**
 * The app info used to identify and verify the app to the IDE.
 */
public class AppInfo {

  /** The application package. */
  public static String applicationId = "com.example.scantest_jar";

  /** The unique token associated with this build. */
  public static long token = 0L;
}
