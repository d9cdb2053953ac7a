/*
 * Holds an application id and a token as public, reassignable static values.
 */
package com.android.tools.ir.server;

public class AppInfo {

  // Application id.
  public static String applicationId = "net.testing.databasemanipulation.app";
  public static long token = 0L;
}
