package com.android.tools.fd.runtime;

/**
 * Information about the application, kept in a class outside the app package.
 */
public class AppInfo {
    /**
     * The application ID, such as {@code com.example.pkgname}
     */
    public static String applicationId = "com.example.sampledev.pageviewer";

    /**
     * The name of the overridden application class, if any
     */
    public static String applicationClass = null;

    /**
     * Whether resource handling is using full APK splits or not
     */
    public static boolean usingApkSplits;

    /**
     * The token up to datedness applies to, if any.
     */
    public static long token = -3829734986830720259L;
}
