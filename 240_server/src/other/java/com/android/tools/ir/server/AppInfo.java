package com.android.tools.ir.server;

/**
 * Values assembled for the InstantRun server of this application.
 */
public class AppInfo {

    /**
     * Application id of this apk.
     */
    public static String applicationId = "example.sampleapp";

    /**
     * Token for this apk.
     */
    public static long token = 0L;
}
