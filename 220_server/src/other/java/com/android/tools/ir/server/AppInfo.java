package com.android.tools.ir.server;

// Application id and token of the app.
public class AppInfo {
    /**
     * Static and non-final, so one shared value that any code may reassign.
     */
    public static long token = -3145243351325235627L;
    public static String applicationId = "com.test.rv";
}
