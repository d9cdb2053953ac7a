package com.android.tools.fd.runtime;

/**
 * Holds references to the user's application id and package.
 */
public class AppInfo {
    /** Application id */
    public static String applicationId = "com.example.inventory";

    /**
     * The real application class to instantiate and to delegate to, if any.
     */
    public static String applicationClass = null;

    /** Token uniquely identifying the build */
    public static long token = 4548558002065688447L;

    /** Are we using multiple APK splits? */
    public static boolean usingApkSplits = false;
}
