package com.android.tools.fd.runtime;

/** State about the app */
public class AppInfo {
    /** The application id */
    public static String applicationId = "org.example.app";

    /** The application class, or null if not known */
    public static String applicationClass = null;

    /** The project token */
    public static long token = 3194319099600396477L;

    /** Whether the package uses APK splits */
    public static boolean usingApkSplits = false;
}
