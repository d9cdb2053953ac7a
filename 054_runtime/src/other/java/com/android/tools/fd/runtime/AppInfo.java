package com.android.tools.fd.runtime;

/** Information about the application being debugged */
public class AppInfo {
    /** The application's package */
    public static String applicationId = "example.sampleapp.app";

    /**
     * The application's {@link android.app.Application} subclass, or null if
     * using the default instead
     */
    public static String applicationClass = null;

    /**
     * Unique runtime token, which identifies instant run capable app agent
     */
    public static long token = -8178466082784170808L;

    /**
     * Whether the application is using multiple APK splits
     */
    public static boolean usingApkSplits = false;
}
