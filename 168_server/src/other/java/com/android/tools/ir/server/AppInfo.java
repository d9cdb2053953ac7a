/*
 * Holds a public, reassignable application id string and long token as static fields.
 */
package com.android.tools.ir.server;

public class AppInfo {
    public static String applicationId = "com.example.p2p";
    public static long token = 5473079789942538600L;
}
