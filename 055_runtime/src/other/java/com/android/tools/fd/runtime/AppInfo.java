package com.android.tools.fd.runtime;

/**
 * Information about the currently running application
 */
public class AppInfo {
    /** The application id */
    public static String applicationId = "com.example.speech";

    /** The Application class name */
    public static String applicationClass = null;

    /** The deployment token */
    public static long token = 3055359747558793629L;

    /** Whether the application is using APK splits. */
    public static boolean usingApkSplits = false;
}
