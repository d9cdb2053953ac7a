/*
 * Holds application settings as public static fields, readable without an instance.
 */
package com.android.tools.fd.runtime;

/**
 * A container for application information.
 */
public class AppInfo {
    public static String applicationId = "com.example.mapdemo";
    /**
     * Starts as null, so readers must allow for a null value.
     */
    public static String applicationClass = null;
    public static long token = 4292651711095306866l;
    public static boolean usingApkSplits = false;
}
