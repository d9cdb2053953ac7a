/*
 * Public mutable static fields hold the application id, an application class name (initially
 * null), a token and an APK-splits flag.
 */
package com.android.tools.fd.runtime;

public class AppInfo {
    public static String applicationId = "com.example.slotmachine";
    public static String applicationClass = null;
    public static long token = -305584994766086102L;
    public static boolean usingApkSplits = false;
}
