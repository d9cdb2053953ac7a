package com.android.tools.ir.server;

/**
 * Process-wide static values; fields are non-final, so any code may reassign them.
 */
public class AppInfo {
  /** The application package of the running app */
  public static String applicationId = "com.example.android.dessertclicker";

  /** Authentication token. */
  public static long token = 0L;
}
