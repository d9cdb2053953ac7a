package com.android.tools.fd.runtime;

/**
 * Holds stubbed out application information, such as the package name.
 */
public class AppInfo {

    /**
     * Package name of the app.
     */
    public static String applicationId = "com.example.galacticon";

    /**
     * Fully qualified name of the real application delegate.
     */
    public static String applicationClass = null;

    /**
     * Token identifying the APK build.
     */
    public static long token = -5708682237639894556L;

    /**
     * Whether we're using application splits
     */
    public static boolean usingApkSplits = false;
}
