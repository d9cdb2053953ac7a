package com.android.tools.ir.server;

/**
 * Holds the application id and token of the app.
 */
public class AppInfo {
    /**
     * Both fields are non-final, so other classes read current values rather than compile-time
     * inlined copies.
     */
    public static long token = 2998636601863581945L;
    public static String applicationId = "com.example.android.hellosharedprefs";
}
