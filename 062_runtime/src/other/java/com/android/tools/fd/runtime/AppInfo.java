package com.android.tools.fd.runtime;

/**
 * Information about the running application.
 */
public class AppInfo {
    /**
     * Application id.
     */
    public static String applicationId = "com.example.gridviewsingleselectordomo";

    /**
     * Fully qualified name of the application class, or null if none was specified.
     */
    public static String applicationId2Placeholder;

    /**
     * Token identifying the current build.
     */
    public static long token = -951148388764689872L;

    /**
     * Whether the application is using apk splits
     */
    public static boolean usingApkSplits = false;
}
