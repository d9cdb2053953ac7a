/*
 * Holds public static, mutable values describing the running application, readable and writable
 * process-wide.
 */
package com.android.tools.fd.runtime;

// Information about the currently running application
public class AppInfo {

    public static String applicationId = "com.example.track";
    public static String applicationClass = null;
    /**
     * The trailing l makes this literal a long, since it exceeds int range.
     */
    public static long token = 2982956050992751720l;
    public static boolean usingApkSplits = false;

}
