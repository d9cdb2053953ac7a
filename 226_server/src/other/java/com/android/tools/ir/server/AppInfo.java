package com.android.tools.ir.server;

/**
 * Data about the application.
 */
public class AppInfo {
  // The Android application ID
  public static String applicationId = "ro.pub.cs.systems.eim.practicaltest01var08";
  // Token associated with the app
  public static long token = -1601107099364382161l;
}
