/*
 * Exposes four public static, non-final fields that any code in the process can read or reassign.
 */
package com.android.tools.fd.runtime;

public class AppInfo {
    public static String applicationId = "com.android_examples.autoimageslider_android_examplescom";
    public static long token = 7300453533319831848L;
    /**
     * Starts as null, so any reader must handle the case where no value is set.
     */
    public static String applicationClass = null;
    public static boolean usingApkSplits = false;
}
