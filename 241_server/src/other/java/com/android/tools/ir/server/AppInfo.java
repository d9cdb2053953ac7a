/*
 * Holds process-wide static application id and token fields, which are initialized when the class
 * first loads.
 */
package com.android.tools.ir.server;

public class AppInfo {
  public static String applicationId;
  public static long token;

  static {
    applicationId = "com.example.app";
    token = 0L;
  }
}
