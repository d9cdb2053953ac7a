package com.android.tools.fd.runtime;

/**
 * Build-time information about the deployed app, read by the Instant Run runtime.
 */
public class AppInfo {
    public static String applicationId = "com.example.toolbarwithicon";

    /**
     * Null here means no application class name was recorded.
     */
    public static String applicationClass = null;

    public static long token = 240317393429301055L;

    public static boolean usingApkSplits = false;
}
