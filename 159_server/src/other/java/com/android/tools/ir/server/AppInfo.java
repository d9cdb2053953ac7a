/*
 * Holds a fixed numeric token and application id, set when the class first loads.
 */
package com.android.tools.ir.server;

public class AppInfo {
    public static long token;
    public static String applicationId;

    static {
        token = -7690747016639003913L;
        applicationId = "com.example.droidcafe";
    }
}
