package com.android.tools.fd.runtime;

/** Application parameters used at runtime to set up the patching environment */
public class AppInfo {
    /** Application id (package name) of the app being run */
    public static String applicationId = "com.example.sample.customlistview";

    /** Chosen application class, or null */
    public static String applicationClass = null;

    /** The current build token */
    public static long token = -835317846544169138L;

    /** Whether APK splits are used */
    public static boolean usingApkSplits = true;
}
