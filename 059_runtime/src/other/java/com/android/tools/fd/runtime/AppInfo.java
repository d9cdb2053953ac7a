package com.android.tools.fd.runtime;

/**
 * Quick access constants for Instant Run runtimes.
 */
public class AppInfo {
    /**
     * Non-final, so callers read these fields at runtime rather than inlined copies.
     */
    public static String applicationId = "test.com.demoapp";
    public static String applicationClass = null;
    public static long token = -4849237894049111781L;
    public static boolean usingApkSplits = true;
}
