/*
 * Holds one app's token and application id in static, non-final fields that any code can reassign.
 */
package com.android.tools.ir.server;

/**
 * Keeps per-APK information.
 */
public class AppInfo {
    public static long token = 4973710163675650305L;
    public static String applicationId = "com.example.myapplication";
}
