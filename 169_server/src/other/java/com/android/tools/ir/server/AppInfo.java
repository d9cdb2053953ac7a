/*
 * Holds a fixed numeric token and application ID as public static, non-final fields.
 */
package com.android.tools.ir.server;

public class AppInfo {
    public static long token = 6158613994270674078L;
    public static String applicationId = "com.example.android.phonenumberspinner";
}
