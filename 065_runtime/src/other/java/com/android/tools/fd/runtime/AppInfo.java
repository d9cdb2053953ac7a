package com.android.tools.fd.runtime;

/**
 * Holder for various kinds of app info
 */
@SuppressWarnings("unused")
public class AppInfo {
    /** The app id (package name) */
    public static String applicationId = "com.ctis487.jsonwithvolleyexa";

    /** The custom application class name, or null if there is none */
    public static String applicationClass = null;

    /** Token for this app */
    public static long token = 5678949448849511309L;

    /** Whether we are using APK splits */
    public static boolean usingApkSplits = false;
}
