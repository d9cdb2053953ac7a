package com.android.tools.fd.runtime;

/**
 * Static values only; every field is public and non-final, so any caller can reassign it.
 */
public class AppInfo {
    /** The application package id */
    public static String applicationId = "com.example.cokluactivity";

    /** The original application class name, or null */
    public static String applicationClass = null;

    public static long token = 2079692088882789424L;

    /** Whether we're using APK splits. */
    public static boolean usingApkSplits = false;
}
