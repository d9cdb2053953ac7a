package com.android.tools.ir.server;

/**
 * Build-time information about the running app.
 */
public class AppInfo {
    /**
     * Non-final, so other classes read these at runtime instead of inlining them.
     */
    @SuppressWarnings("WeakerAccess")
    public static long token = 0L /* placeholder */;

    @SuppressWarnings("WeakerAccess")
    public static String applicationId = "com.example.updater";
}
