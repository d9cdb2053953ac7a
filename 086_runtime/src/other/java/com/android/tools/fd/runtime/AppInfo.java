package com.android.tools.fd.runtime;

/**
 * Information about the currently running application.
 */
public class AppInfo {
    /** The application id */
    public static String applicationId = "com.example.sample.myapplication";

    /** An override for the default application class or null if not overridden */
    public static String applicationClass = null;

    /** Token identifying the build */
    public static long token = -2236645258746134422L;

    /** Whether APK splits are used */
    public static boolean usingApkSplits = true;
}
