/*
 * Holds a mutable static token, initially zero, and application id.
 */
package com.android.tools.ir.server;

public class AppInfo {
    public static long token = 0L;
    public static String applicationId = "com.example.sampleapp";
}
