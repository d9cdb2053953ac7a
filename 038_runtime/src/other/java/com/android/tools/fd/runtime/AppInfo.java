/*
 * Holds public, mutable static values: an application id, an application class name, a long token
 * and an APK-splits flag.
 */
package com.android.tools.fd.runtime;

public class AppInfo {
  @SuppressWarnings("unused")
  public static String applicationId = "com.example.magadaadmin";

  /**
   * Starts as null, so any reader must handle an unset class name.
   */
  @SuppressWarnings("unused")
  public static String applicationClass = null;

  @SuppressWarnings("unused")
  public static long token = -4850275840431395670L;

  @SuppressWarnings("unused")
  public static boolean usingApkSplits = true;
}
