/*
 * Public static fields, not final, give the application id and class, a long token, and an
 * APK-splits flag.
 */
package com.android.tools.fd.runtime;

public class AppInfo {
    public static String applicationId = "com.example.sampleuser.tfg";
    public static String applicationClass = "com.example.sampleuser.tfg.Model";
    public static long token = -5652619255298662816L;
    public static boolean usingApkSplits = false;
}
