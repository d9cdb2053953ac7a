/*
 * Exposes a numeric token and an application ID as mutable static fields, assigned at class load.
 */
package com.android.tools.ir.server;

public class AppInfo {
    public static long token;
    public static String applicationId;

    static {
        token = -15952029916967615L;
        applicationId = "com.example.android.camera2basic";
    }
}
