package com.android.tools.fd.runtime;

/**
 * Information about the application.
 */
public class AppInfo {
    /**
     * Token of this build.
     */
    public static long token = 8138817650218047399L;
    /**
     * The applicationId.
     */
    public static String applicationId = "com.example.reposearch";
    /**
     * Any custom Application class
     */
    public static String applicationClass = null;
    /**
     * Whether we're using multiple APKs
     */
    public static boolean usingApkSplits = false;
}
