package com.android.tools.fd.runtime;

/**
 * These fields are never read within this class.
 */
@SuppressWarnings("unused")
public class AppInfo {

    public static String applicationId = "com.sampledev.customlistview";

    /**
     * Null here: no application class name is recorded.
     */
    public static String applicationClass = null;

    // Identifies the currently installed build
    public static long token = -3526981079972521693L;

    // Whether the app is installed as split APKs
    public static boolean usingApkSplits = false;
}
