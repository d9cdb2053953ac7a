/*
 * Holds an application id and a numeric token as publicly writable static fields.
 */
package com.android.tools.ir.server;

public class AppInfo {
    public static String applicationId = "com.example.developer.zonaldesk";
    public static long token = 0L;
}
