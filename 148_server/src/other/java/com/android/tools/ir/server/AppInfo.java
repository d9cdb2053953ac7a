/*
 * Holds two public, non-final static values that any class can read or reassign.
 */
package com.android.tools.ir.server;

/**
 * Standard app info
 */
public class AppInfo {
  public static long token = 0L;
  public static String applicationId = "com.example.sampleuser.ejemplo3";
}
