/*
 * Holds two public, non-final static values, an application id string and a long token, readable
 * and reassignable anywhere.
 */
package com.android.tools.ir.server;

public class AppInfo {
  public static String applicationId = "com.example.sampledev.group2";
  public static long token = -2814711071689415315L;
}
