package com.android.tools.fd.runtime;

/**
 * App-specific information used by the Instant Run runtime.
 */
public class AppInfo {
    /**
     * The application id.
     */
    public static String applicationId = "com.example.myapplication";

    /**
     * The custom Application class name, or null if none is set.
     */
    public static String applicationClass = null;

    /**
     * Token identifying the app build.
     */
    public static long token = 8166756727590625002L;

    /**
     * Whether we are using apk splits
     */
    public static boolean usingApkSplits = false;
}
