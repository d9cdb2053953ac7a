package com.android.tools.fd.runtime;

/**
 * Static information about the application being run.
 */
public class AppInfo {
    /** ID of the application being installed */
    public static String applicationId = "com.example.sampleuser.shapes";

    /** Class name of the custom application class if any */
    public static String applicationClass = null;

    /** Token associated with the app */
    public static long token = 1830854012407682653L;

    /** Whether the application is installed using multiple apks */
    public static boolean usingApkSplits = false;
}
