package com.android.tools.ir.server;

/**
 * AppInfo contains looked up information about the app being updated
 */
public class AppInfo {
    /** The app's applicationId */
    @SuppressWarnings("WeakerAccess")
    public static String applicationId = "com.example.www.sampleapp";

    /** Magic constant used to identify active connections */
    public static long token = 1537461611032354400L;
}
