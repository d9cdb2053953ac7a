/*
 * Holds a numeric token and an application id as public, non-final static fields.
 */
package com.android.tools.ir.server;

public class AppInfo {
  public static long token = 1603238425810492926L;
  public static String applicationId = "com.teamtreehouse.stormy";
}
