/*
 * Exposes two public static, non-final values: a long token and an application id string.
 */
package com.android.tools.ir.server;

public class AppInfo {
    public static long token = 4260444010251913937L;
    public static String applicationId = "com.example.administrator.alphabot";
}
