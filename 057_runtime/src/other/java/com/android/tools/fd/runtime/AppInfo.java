package com.android.tools.fd.runtime;

/** Information about the package and the application */
@SuppressWarnings("unused")
public class AppInfo {
    /**
     * Not final, so callers read these at runtime instead of inlining constants.
     */
    public static String applicationId = "com.example.sampleuser.app12";

    public static String applicationClass = null;

    public static long token = 3196357667218518852L;

    public static boolean usingApkSplits = false;
}
