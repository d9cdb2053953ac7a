package com.android.tools.fd.runtime;

/**
 * Information about the application.
 */
public class AppInfo {
    /**
     * the id assigned to the application by the developer
     */
    public static String applicationId = "com.example.sampleapp";

    /**
     * the fully qualified name of the underlying application class if an application class
     * was specified.
     */
    public static String applicationClass = null;

    /**
     * the token marking this application
     */
    public static long token = -1424517514467212928l;

    /**
     * whether the application is using new APK splits
     */
    public static boolean usingApkSplits = false;
}
