package com.android.tools.ir.server;

/**
 * Holds this build's application id and token as mutable static fields.
 */
public class AppInfo {
  /**
   * Application id of the running application.
   */
  public static String applicationId = "com.example.kotlin_sharedpreferences";

  /**
   * Token identifying this build of the application.
   */
  public static long token = -6857340302181874547L;

}
