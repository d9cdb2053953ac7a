package com.android.tools.fd.runtime;

/**
 * State about the currently running app.
 */
@SuppressWarnings("ALL")
public class AppInfo {

  // Package id
  public static String applicationId = "com.example.demoapp";
  // Custom application class name the app has enabled, if any
  public static String applicationClass = null;
  // Token identifying this app
  public static long token = -3055290093380250998L;

  // Whether the app is using apk splits
  public static boolean usingApkSplits = false;
}
