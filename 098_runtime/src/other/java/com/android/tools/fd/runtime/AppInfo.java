/*
 * Holds application settings in public static, non-final fields, so any code may reassign them.
 */
package com.android.tools.fd.runtime;

@SuppressWarnings("WeakerAccess")
public class AppInfo {
    public static String applicationId = "com.example.bluetooth1";
    public static String applicationClass = null;
    public static long token = 1008415708282071424L;
    public static boolean usingApkSplits = false;
}
