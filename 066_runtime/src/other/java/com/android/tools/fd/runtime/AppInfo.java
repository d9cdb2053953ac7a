/*
 * Public, non-final static fields hold an application id, class name, long token and boolean flag.
 */
package com.android.tools.fd.runtime;

public class AppInfo {
    public static String applicationId = "com.example.sample.myapplication";

    /**
     * Starts null, so readers must handle an unset value.
     */
    public static String applicationClass = null;

    public static long token = -3208517017164149542L;

    public static boolean usingApkSplits = true;
}
