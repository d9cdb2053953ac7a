package com.android.tools.fd.runtime;

// Constants describing the application for the instant run runtime.
public class AppInfo {
    /**
     * The application id of this project
     */
    public static String applicationId = "com.example.funfacts";

    /**
     * Name of the original Application class, or null if there is none
     */
    public static String applicationClass = null;

    /**
     * The session token number
     */
    public static long token = -5150711528731218205L;

    /**
     * Whether the app uses APK splits
     */
    public static boolean usingApkSplits = true;
}
