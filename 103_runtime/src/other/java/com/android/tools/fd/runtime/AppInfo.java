package com.android.tools.fd.runtime;

/**
 * Keeps track of constants global to this application.
 */
public class AppInfo {
    /**
     * Fields are non-final, so any code can reassign them at runtime.
     */
    public static String applicationId = "com.example.customspinner";
    public static String applicationClass = null;
    public static long token = -555767323265191521L;

    public static boolean usingApkSplits = false;
}
