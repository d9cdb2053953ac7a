/*
 * Holds a fixed numeric token and application id as public static fields.
 */
package com.android.tools.ir.server;

public class AppInfo {
    public static long token = -939108185254375536L;
    public static String applicationId = "com.example.voicekey";
}
