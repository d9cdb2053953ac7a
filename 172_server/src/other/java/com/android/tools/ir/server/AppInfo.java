/*
 * Keeps an application id and a numeric token in public mutable static fields; the token starts at
 * zero.
 */
package com.android.tools.ir.server;

public class AppInfo {
    public static String applicationId = "com.example.android.mobileperf.render";
    public static long token = 0L;
}
