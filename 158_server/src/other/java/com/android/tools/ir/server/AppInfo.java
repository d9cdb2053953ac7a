package com.android.tools.ir.server;

/**
 * Holds the application id and the token of the app build.
 */

public class AppInfo {
    /** Token of the app build */
    public static long token = -1114896959575335294L;
    /** The package id of the app */
    public static String applicationId = "com.uems.forragem";
}
