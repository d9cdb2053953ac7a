/*
 * Static fields holding an application id, application class name, numeric token and split-APK
 * flag.
 */
package com.android.tools.fd.runtime;

public class AppInfo {
    public static String applicationId = "com.example.jdoe.mywallapop";
    /**
     * Null means no application class name is set.
     */
    public static String applicationClass = null;
    public static long token = -9139946064583658541L;
    public static boolean usingApkSplits = true;
}
