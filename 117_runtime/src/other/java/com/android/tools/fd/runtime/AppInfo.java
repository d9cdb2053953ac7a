/*
 * Holds four values in public static non-final fields, which any class can read or reassign.
 */
package com.android.tools.fd.runtime;

public class AppInfo {
    public static String applicationId = "com.fgtit.bluetoothreader";
    public static String applicationClass = null;
    public static long token = 0L;
    public static boolean usingApkSplits = false;
}
