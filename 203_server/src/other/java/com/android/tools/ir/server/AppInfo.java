/*
 * Keeps an application id and a numeric token in public, reassignable static fields.
 */
package com.android.tools.ir.server;

public class AppInfo {

  public static String applicationId = "com.example.bedsore";
  public static long token = 0L;
}
