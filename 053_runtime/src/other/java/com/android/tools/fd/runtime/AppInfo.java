/*
 * Holds fixed static values about the app being run: its id, an application class (here null), a
 * numeric token and an APK-splits flag.
 */
package com.android.tools.fd.runtime;

/**
 * Information about the application being run.
 */
@SuppressWarnings("UnusedDeclaration")
public class AppInfo {
    public static String applicationId = "com.example.google.playservices.placecompletefragment";
    public static String applicationClass = null;
    public static long token = -373896285464162440L;
    public static boolean usingApkSplits = true;
}
