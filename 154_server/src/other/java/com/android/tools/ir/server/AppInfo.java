/*
 * Holds two public, non-final static values: a numeric token and an application id.
 */
package com.android.tools.ir.server;

public class AppInfo {
    public static long token = -6772485550208325041L;
    public static String applicationId = "com.example.weatherapplication";
};
