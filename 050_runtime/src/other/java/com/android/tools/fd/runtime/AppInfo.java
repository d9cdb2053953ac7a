/*
 * Public static, non-final fields holding the app's class name, id, split flag and token.
 */
package com.android.tools.fd.runtime;

/**
 * Holds application wide constants.
 */
public class AppInfo {
    public static String applicationClass = "com.example.MainApplication";
    public static String applicationId = "com.example";
    /**
     * Starts false, as no APK splits are assumed.
     */
    public static boolean usingApkSplits = false;
    public static long token = 5881086884301554226L;
}
