package com.android.tools.ir.server;

public class AppInfo {
  /**
   * Not final, so any code can reassign this value at runtime.
   */
  public static String applicationId = "com.app.fanstel.giotdemo";

  // Token expected from clients connecting to the server
  public static long token = 0L;
}
