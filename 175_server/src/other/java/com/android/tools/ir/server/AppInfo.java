package com.android.tools.ir.server;

/** Application id and connection token of this app. */
public class AppInfo {
  /**
   * Not final, so other classes read the current value, not an inlined constant.
   */
  public static String applicationId = "com.example.custom_listview";
  /** token used to connect to the socket */
  public static long token = 0L;
}
