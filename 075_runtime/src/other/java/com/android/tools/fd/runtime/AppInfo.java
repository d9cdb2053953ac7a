/*
 * Public static fields hold an application id, a null class name, a numeric token and a split
 * flag.
 */
package com.android.tools.fd.runtime;

public class AppInfo {
    public static String applicationId = "com.example.janedoe.mypaint";
    public static String applicationClass = null;
    public static long token = -1721338333065844141L;
    public static boolean usingApkSplits = false;
}
