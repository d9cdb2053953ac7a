package com.android.tools.fd.runtime;

/**
 * Stores global app information for the currently installed app
 */
public class AppInfo {
    /** Application package name */
    public static String applicationId = "com.example.demolunarlanderplus";

    /** Application class name, if any */
    public static String applicationClass = null;

    /** Token identifying this build of the app */
    public static long token = 8999779721619492747L;

    /** Whether we are using split APKs */
    public static boolean usingApkSplits = true;
}
