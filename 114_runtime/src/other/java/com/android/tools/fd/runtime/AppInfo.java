/*
 * Holds fixed, mutable public static settings: an application id string, a null application class,
 * a numeric token and a false APK-splits flag.
 */
package com.android.tools.fd.runtime;

public class AppInfo {
    public static String applicationId = "com.example.flowlayout02";
    public static String applicationClass = null;
    public static long token = 6278583525450870985L;
    public static boolean usingApkSplits = false;
}
