package com.android.tools.ir.server;

/**
 * Per-app identity values, held as non-final statics shared across the process.
 */
public class AppInfo {

  /**
   * Token that a connecting client must present so the server can check it is talking to a
   * client for this app.
   */
  public static long token = -4464337907652492127L;

  /** The application id of the app. */
  public static String applicationId = "ff.ubysys";
}
