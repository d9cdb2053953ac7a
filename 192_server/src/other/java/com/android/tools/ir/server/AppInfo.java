/*
 * Holds two public, mutable static fields: an application id string and a numeric token that
 * starts at zero.
 */
package com.android.tools.ir.server;

public class AppInfo {
    public static String applicationId = "com.example.demoapp";
    public static long token = 0L;
}
