package com.android.tools.ir.server;

/**
 * Fields are static and non-final, so any code can reassign them.
 */
public class AppInfo {
  /** Token assigned to this app */
  public static long token = 3752228885333292126L;

  /** Like {@link android.content.Context#getPackageName()}, except for the server side */
  public static String applicationId = "com.example.developer.ejemplo8";
}
