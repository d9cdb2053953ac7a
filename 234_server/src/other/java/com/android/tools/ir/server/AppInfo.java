package com.android.tools.ir.server;

/**
 * An entity class that encapsulates the application package name
 * and a token that identifies a given session.
 */
public class AppInfo {
  /**
   * Not final, so other classes read this field at runtime instead of inlining a constant.
   */
  public static long token = -5939476026064970314L;
  public static String applicationId = "com.example.demo.myapplication";
}
