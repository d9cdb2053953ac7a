/*
 * Holds a static numeric token and an application identifier string.
 */
package com.android.tools.ir.server;

public class AppInfo {

  /**
   * Public, static and non-final, so any code can reassign it.
   */
  public static long token = -4719136355255964534L;

  public static String applicationId = "com.example.admin.s20172285_0521_02";
}
