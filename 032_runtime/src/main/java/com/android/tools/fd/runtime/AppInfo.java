package com.android.tools.fd.runtime;

/**
 * Build-specific app values as non-final static fields, so other classes read them at run time
 * instead of inlining constants.
 */
public class AppInfo {
    /** Package name of the app */
    public static String applicationId =
            "com.example.customlistviewnew";
    /** Name of the custom Application class, or null if there is none */
    public static String applicationClass = null;
    /**
     * Token identifying the build this is running in (the most recently
     * installed state).
     */
    public static long token = 2318924913741069154L;

    /**
     * Whether this app is using APK splits.
     */
    public static boolean usingApkSplits = false;


}
