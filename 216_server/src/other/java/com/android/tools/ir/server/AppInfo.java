package com.android.tools.ir.server;

/**
 * Only static mutable fields, so values are shared process-wide.
 */
public class AppInfo {
  // Identifies the application and the current session.
  public static String applicationId = "com.example.sampleuser.testapp";
  public static long   token         = 0L;
}
