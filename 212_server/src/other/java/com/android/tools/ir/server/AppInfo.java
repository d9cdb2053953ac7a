package com.android.tools.ir.server;

/** Basic application id and token. */
public class AppInfo {
  /**
   * Not final, so other classes read the current value rather than a compile-time copy.
   */
  public static String applicationId = "com.example.jdoe.ejemplo9";
  public static long token = 0L;
}
