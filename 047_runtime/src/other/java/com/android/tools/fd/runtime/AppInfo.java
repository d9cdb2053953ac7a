package com.android.tools.fd.runtime;

/**
 * Fields are not final, so other classes read current values instead of compiled-in copies.
 */
public class AppInfo {
    /** The application id for the app under test */
    public static String applicationId = "com.example.sample.baimap";
    /** If non null, points to the Application class for the app */
    public static String applicationClass = null;
    /** Code push token */
    public static long token = -2372234079308179686L;
    /** Whether the app is installed using APK splits */
    public static boolean usingApkSplits = true;
}
