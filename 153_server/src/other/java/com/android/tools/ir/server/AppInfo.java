package com.android.tools.ir.server;

/** Holds the application id and token of the app being run. */
public class AppInfo {
  /**
   * Not final, so other classes read these at run time rather than inlining them.
   */
  public static long token = -5174279563559135109L;
  public static String applicationId = "com.gr232.restaurantadmin";
}
