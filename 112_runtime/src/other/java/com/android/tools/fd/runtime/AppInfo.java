package com.android.tools.fd.runtime;

/**
 * Fields are non-final, so readers see runtime values rather than inlined constants.
 */
public class AppInfo {
    public static String applicationId = "com.example.app";
    public static String applicationClass = null;

    // The token for the current deployment
    public static long token = 152454209243690651L;

    // True if we're using apk splits
    public static boolean usingApkSplits = true;
}
