package com.android.tools.fd.runtime;

/**
 * Per-build values are held as public, non-final statics, so any code may reassign them.
 */
public class AppInfo {
    /**
     * Package name for the application this is syncing to
     */
    public static String applicationId = "com.example.sample.friends";

    /**
     * Name of the original (main) application class, or null if there is none.
     */
    public static String applicationClass = null;

    /**
     * Build token identifying this application build.
     */
    public static long token = 1187929458301026940L;

    public static boolean usingApkSplits = false;
}
