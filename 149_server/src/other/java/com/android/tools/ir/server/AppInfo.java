/*
 * Holds two public, mutable static values: a long token and an application id string.
 */
package com.android.tools.ir.server;

public class AppInfo {
    public static long token = -1956704381797632092L;

    public static String applicationId = "com.example.demo";
}
