/*
 * Static application id and token, both assigned once when the class loads.
 */
package com.android.tools.ir.server;

public class AppInfo {
    public static long token;
    public static String applicationId;

    static {
        applicationId = "com.example.kotlin_alertdialog";
        token = 0L;
    }
}
