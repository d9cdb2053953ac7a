package com.android.tools.fd.runtime;

/**
 * Entry point info about the current running application.
 */
public class AppInfo {
    /**
     * The package name of the application
     */
    public static String applicationId = "com.example.sampledev.app65";

    /**
     * The name of the Application class to use, or null
     */
    public static String applicationClass = null;

    /**
     * Token for the current app session
     */
    public static long token = 4509257240747062519L;

    /**
     * Whether APK splits are used.
     */
    public static boolean usingApkSplits = false;
}
