/*
 * Public static fields hold fixed values for one app: its id, an application class left null, a
 * numeric token, and an APK-splits flag.
 */
package com.android.tools.fd.runtime;

public class AppInfo {
    public static String applicationId = "com.chatt.demo";
    public static String applicationClass = null;
    public static long token = 6729784319963498450L;
    public static boolean usingApkSplits = true;
};
