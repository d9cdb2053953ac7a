/*
 * Holds an application id and a numeric token as public static fields that can be reassigned at
 * runtime.
 */
package com.android.tools.ir.server;

public class AppInfo {
    public static String applicationId = "example.sample.app";
    public static long token = 6087361281848618673L;
}
