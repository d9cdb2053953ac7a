/*
 * Holds two public, non-final static values: a numeric token and an application id.
 */
package com.android.tools.ir.server;

public class AppInfo {

  public static long token = 7135406123344924710L;

  public static String applicationId = "com.example.simpleasynctask";
}
