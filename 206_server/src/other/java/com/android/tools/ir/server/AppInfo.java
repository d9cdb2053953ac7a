package com.android.tools.ir.server;

/**
 * Holds application-specific values for this project.
 */
public class AppInfo {
  // Token identifying this application
  public static long token = -1486204055637397904l;
  // The application id
  public static String applicationId = "com.example.apple.interninternational";
}
