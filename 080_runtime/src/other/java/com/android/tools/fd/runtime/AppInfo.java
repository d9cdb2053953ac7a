package com.android.tools.fd.runtime;

/**
 * Contains information about the application
 */
public class AppInfo {
    /** Application id */
    public static String applicationId = "com.example.user.trrapp";

    /** Specific class name for the named application, if any */
    public static String applicationClass = null;

    /** Build token */
    public static long token = 2603470065346424417L;

    /** Whether we're using apk splits */
    public static boolean usingApkSplits = true;
}
