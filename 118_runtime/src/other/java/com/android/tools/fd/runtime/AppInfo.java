package com.android.tools.fd.runtime;

/**
 * Constants describing the application.
 */
public class AppInfo {
    /** Application id (aka package name) */
    public static String applicationId = "com.example.devuser.ipspoofing";

    /** Application class, or null if none is set */
    public static String applicationClass = null;

    /** Token identifying this build of the app */
    public static long token = -2499875732482491616L;

    /** Whether we are using apk splits */
    public static boolean usingApkSplits = false;
}
