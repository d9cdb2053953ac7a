package com.android.tools.ir.server;

/**
 * Keeps track of the current package and session token
 */
public class AppInfo {
    public static String applicationId = "com.sampleapp";
    /**
     * Public, non-final and static, so any class may reassign it.
     */
    public static long token = 0L;
}
