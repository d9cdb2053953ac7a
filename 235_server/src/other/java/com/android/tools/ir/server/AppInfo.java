/*
 * Holds two publicly writable static values: a numeric token and an application id string.
 */
package com.android.tools.ir.server;

public class AppInfo {
    public static long token = 3841395755434206347L;
    public static String applicationId = "com.example.demo.demo";
}
