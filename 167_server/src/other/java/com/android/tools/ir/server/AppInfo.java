package com.android.tools.ir.server;

public class AppInfo {
    /**
     * Not final, so any class can reassign it at runtime.
     */
    public static String applicationId = "com.example.app";
    // Placeholder for the build-generated token the IDE must present
    public static long token = 0L;
}
