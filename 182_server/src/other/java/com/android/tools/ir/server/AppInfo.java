/*
 * Holds two mutable static values shared process-wide: a string identifier and a numeric token.
 */
package com.android.tools.ir.server;

public class AppInfo {
  public static String applicationId = "com.test.rv";
  public static long token = 0L;
}
