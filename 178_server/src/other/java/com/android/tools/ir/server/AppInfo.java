/*
 * Public, non-final static fields holding an application id string and a long token; any code may
 * reassign either.
 */
package com.android.tools.ir.server;

public class AppInfo {
  public static String applicationId = "com.example.admin.s20172285_1008_02";
    public static long token = 3897474859852320568l;
}
