package com.android.tools.fd.runtime;

/**
 * Handy access to information about the current application.
 */
public class AppInfo {
    public static String applicationId = "com.example.alltherages";
    /**
     * Starts null and stays writable, so readers must handle null.
     */
    public static String applicationClass = null;
    public static long   token = 0L;
    public static boolean usingApkSplits = false;
}
