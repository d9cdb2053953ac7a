/*
 * Holds the app's identity and build settings as mutable public static fields, shared without any
 * instance.
 */
package com.android.tools.fd.runtime;

/** Meta-information about the current app */
public class AppInfo {
    public static String applicationId = "com.example.sampleuser.gpslocationapp";
    /**
     * Starts as null, so readers must handle its absence.
     */
    public static String applicationClass = null;
    public static long token = 2059392750252604312L;
    public static boolean usingApkSplits = true;
}
