package com.android.tools.fd.runtime;

/**
 * Information about this particular run of the app.
 */
public class AppInfo {
    /**
     * Non-final public statics, so any class can reassign these at runtime.
     */
    public static String applicationId = "com.example.abyasamdongusu";
    public static String applicationClass = null;
    public static long token = -1217673152704086216L;
    public static boolean usingApkSplits = false;
}
