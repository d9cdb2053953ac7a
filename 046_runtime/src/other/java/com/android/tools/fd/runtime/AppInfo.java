package com.android.tools.fd.runtime;

/**
 * Miscellaneous information about the running app.
 */
public class AppInfo {
    /** The application id of the running app */
    public static String applicationId = "com.example.sample.tipcalculatorandroid";

    /**
     * The fully qualified name of the {@link android.app.Application} class,
     * or null if none is set
     */
    public static String applicationClass = null;

    /** A token injected in the app */
    public static long token = -5390028557541375572L;

    /** Whether the app is using APK splits */
    public static boolean usingApkSplits = false;
}
