package com.android.tools.fd.runtime;

/**
 * Class recording information about the app
 */
public class AppInfo {
    /**
     * Not final, so other classes read this field at run time instead of inlining its value.
     */
    public static String applicationId = "com.example.stressball11";

    /** Application class name to run at startup, or null for default */
    public static String applicationClass = null;

    /** Token used to authenticate code pushed to the app */
    public static long token = 0L;

    /** Whether we're using APK splits */
    public static boolean usingApkSplits = true;
}
