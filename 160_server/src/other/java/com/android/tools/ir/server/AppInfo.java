package com.android.tools.ir.server;

public class AppInfo {
    /**
     * Non-final, so readers see its runtime value rather than a compile-time constant.
     */
    public static String applicationId = "com.example.demo.sampleapp";
    // Placeholder for the build-specific token
    public static long token = 0L;
}
