package com.android.tools.ir.server;

/** Contains information about the application we need at runtime */
public class AppInfo {
    /**
     * Both fields are public and non-final, so any code can reassign them.
     */
    public static long token = 5896741493709417051L;
    public static String applicationId = "com.example.dell.appbanhang";
}
