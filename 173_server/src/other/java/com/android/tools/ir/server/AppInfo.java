/*
 * Exposes an application id and a token as public, reassignable static fields.
 */
package com.android.tools.ir.server;

public class AppInfo {
  public static String applicationId = "com.example.sessiontwo";
  public static long token = 0L;
}
