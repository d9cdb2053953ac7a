package com.android.tools.fd.runtime;

/**
 * Static information about the running application.
 */
public class AppInfo {
    /** The application id */
    public static String applicationId = "com.example.sampleuser.app71_pushnotifications";

    /** Name of the application class, if any */
    public static String applicationClass = null;

    /** Token identifying this build of the client */
    public static long token = -7279771563733823512L;

    /** Whether APK splits are in use */
    public static boolean usingApkSplits = false;
}
