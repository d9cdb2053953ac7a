package com.android.tools.ir.server;

/**
 * Holds app-wide values as public, non-final statics that any code may reassign.
 */
public class AppInfo {
  public static long token = 0L; // placeholder
  /**
    * Package name of the installed app.
    */
  public static String applicationId = "com.example.firebase";
}
