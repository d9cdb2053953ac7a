package com.android.tools.fd.runtime;

/**
 * Fields are non-final, so other classes read their current value instead of a compile-time
 * inlined constant.
 */
public class AppInfo {

    /** The package name of the application */
    public static String applicationId = "com.example.smartrevisioncalendar";

    /** The application class name, or null if none is set */
    public static String applicationClass = null;

    /** Token identifying this build of the app */
    public static long token = 1083331103905812366L;

    /** Whether we're using split apks. */
    public static boolean usingApkSplits = true;
}
