package com.android.tools.fd.runtime;

/**
 * Per-app settings held in public static fields that any code may reassign.
 */
public class AppInfo {
    /** The application id of the application */
    public static String applicationId = "com.example.demo.touchevent";

    /** The application's app class, or null */
    public static String applicationClass = null;

    public static long token = 0L;

    /** Whether the app uses apk splits */
    public static boolean usingApkSplits = false;
}
