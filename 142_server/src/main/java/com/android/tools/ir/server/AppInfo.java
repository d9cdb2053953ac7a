/*
 * Holds a public static long token and an application id string, both non-final and so
 * reassignable.
 */
package com.android.tools.ir.server;

public class AppInfo {
    public static long token=5102437234998994903L;
    public static String applicationId="com.example.demo.myapplication";
}
