package com.android.tools.fd.runtime;

/**
 * Identifying information about the app.
 */
public class AppInfo {
    /** The application id of the package */
    public static String applicationId = "com.example.devuser.app66_offlinecapability";

    /** The name of the Application class, or null if there is none */
    public static String applicationClass = null;

    /** Token which identifies the current build */
    public static long token = -1420781538359508182L;

    /** Whether the app is built with APK splits */
    public static boolean usingApkSplits = false;
}
