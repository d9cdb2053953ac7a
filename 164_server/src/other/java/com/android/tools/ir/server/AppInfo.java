/*
 * Holds two public static mutable values: a long token starting at zero and an application id
 * string.
 */
package com.android.tools.ir.server;

public class AppInfo {
  public static long token = 0L;
  public static String applicationId = "tfg.wdm.www.wdm_tfg";
}
