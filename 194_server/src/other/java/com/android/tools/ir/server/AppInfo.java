package com.android.tools.ir.server;

/**
 * Constant information about this application
 */
public class AppInfo {
    /**
     * Neither field is final, so any code may reassign them at runtime.
     */
    public static String applicationId = "com.example.sampleapp";
    public static long token = 0L;
}
