/*
 * Holds two public static, reassignable values: an application id string and a numeric token.
 */
package com.android.tools.ir.server;

public class AppInfo {
    public static String applicationId = "com.example.sample.libdemo";
    /**
     * Starts at zero; nothing shown here assigns another value.
     */
    public static long token = 0L;
}
