package com.android.tools.ir.server;

/**
 * Static information about the application
 */
@SuppressWarnings("UnusedDeclaration")
public class AppInfo {
  /** Application id of the app. */
  public static String applicationId = "applicationtest1.example.android.myapplicationtest1";

  /** Token to pass to the server when it is contacted. */
  public static long token = 0L; // placeholder
}
