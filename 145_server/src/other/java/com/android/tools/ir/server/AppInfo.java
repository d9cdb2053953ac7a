/*
 * Holds two public mutable static values: a numeric token and an application id.
 */
package com.android.tools.ir.server;

public class AppInfo {
    public static long token = 0L;
    public static String applicationId = "com.example.admin.s00000000_0521_04";
}
