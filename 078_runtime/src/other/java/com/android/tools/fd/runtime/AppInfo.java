package com.android.tools.fd.runtime;

/**
 * Data class for fast deployment information.
 */
public class AppInfo {

    /** Application id of the app */
    public static String applicationId =
            "com.example.sampleuser.customizeduidemo";

    /** Application main class, if any */
    public static String applicationClass = null;

    /** Expected ack token */
    public static long token = -6306633837678813960L;

    /** Whether the "applicationId" refers to an application id split */
    public static boolean usingApkSplits = false;
}
