/*
 * Holds a public, mutable application id string and numeric token as process-wide static fields.
 */
package com.android.tools.ir.server;

public class AppInfo {
    public static String applicationId = "example.appmaker.newjs";
    /**
     * Starts at zero and is not final, so any class may reassign it.
     */
    public static long token = 0L;
}
