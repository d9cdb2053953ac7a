/*
 * Holds two public, static, non-final values that any code may reassign: a long token and an
 * application id.
 */
package com.android.tools.ir.server;

public class AppInfo {
    public static long token = -2621546351607935177L;

    public static String applicationId = "com.example.demo";
}
