package com.android.tools.fd.runtime;

/**
 * Holds per-app values as non-final statics, so any code can reassign them.
 */
public class AppInfo {
    /** Application class name; otherwise null */
    public static String applicationClass = null;

    /** Application package */
    public static String applicationId = "sample.developer.com.mytime";

    /** The app token */
    public static long token = 5496453466078372529L;

    public static boolean usingApkSplits = false;
}
