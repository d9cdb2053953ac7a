package com.android.tools.ir.server;

public class AppInfo {
    /**
     * Public and non-final, so any class may reassign it at runtime.
     */
    public static String applicationId = "com.project.careexchange.careexchangefirebase";
    // Shared token checked against incoming Instant Run connections
    public static long token = 0L; // placeholder
}
