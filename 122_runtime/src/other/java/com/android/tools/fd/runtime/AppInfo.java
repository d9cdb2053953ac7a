package com.android.tools.fd.runtime;

/**
 * Identity of the running app.
 */
public class AppInfo {
    /** Application id (e.g. package name) */
    public static String applicationId = "com.example.hush";

    /** Application class name (e.g. qualified app class name), or null */
    public static String applicationClass = null;

    /** Launch token identifying this runnable app */
    public static long token = 1653724188444352191L;

    /**
     * Whether the running app was built with apk splits.
     */
    public static boolean usingApkSplits = false;
}
