package com.android.tools.fd.runtime;

/**
 * Provides instant run server with information about the app
 */
@SuppressWarnings("unused")
public class AppInfo {
  /** The application id of the app. */
  public static String applicationId = "hackathon.pizzapoindexter.uhhackathon";

  /** The application class belonging to this app, if any. */
  public static String applicationClass = null;

  /** Token identifying this APK. */
  public static long token = 0L;

  /** Whether APK splits are being used. */
  public static boolean usingApkSplits = false;
}
