package com.android.tools.ir.server;

/** Hard coded information about the application which uses Instant Run */
public class AppInfo {
  /**
   * Static and not final, so any code can reassign it at runtime.
   */
  public static String applicationId = "com.example.sampleuser.waterics";

  public static long token = 0L;
}
