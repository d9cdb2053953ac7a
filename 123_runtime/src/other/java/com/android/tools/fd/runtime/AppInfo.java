/*
 * Holds application settings as public static fields that any code can read or reassign.
 */
package com.android.tools.fd.runtime;

/**
 * Basic information about the application.
 */
public class AppInfo {
    public static String applicationId = "com.example.demoapp.app68";
    /**
     * Starts as null, so readers must handle an unset class name.
     */
    public static String applicationClass = null;
    public static long token = 1382327117073844062L;
    public static boolean usingApkSplits = false;
}
