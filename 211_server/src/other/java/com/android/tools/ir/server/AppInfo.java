/*
 * Holds an application id string and a numeric token as public static fields that can be
 * reassigned.
 */
package com.android.tools.ir.server;

public class AppInfo {
    @SuppressWarnings("WeakerAccess")
    public static String applicationId = "com.example.currencyconverter";
    @SuppressWarnings("WeakerAccess")
    public static long token = 0L;
}
