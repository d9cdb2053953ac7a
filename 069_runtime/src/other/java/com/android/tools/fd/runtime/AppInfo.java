package com.android.tools.fd.runtime;

/**
 * Per-build app values kept in public static fields; none is final, so any code can reassign them.
 */
public class AppInfo {
    /** The package name of the app */
    public static String applicationId = "com.example.clovece";

    /** FQN name of the Application class to instantiate */
    public static String applicationClass = null;

    /** Token value of this build */
    public static long token = -3094262252135222911L;

    /**
     * Whether APK splits are used
     */
    public static boolean usingApkSplits = false;

}
