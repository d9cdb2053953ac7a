package com.android.tools.ir.server;

/**
 * Holds the application ID and build token of the app.
 */
public class AppInfo {
    /** The package name of the app */
    public static String applicationId = "com.example.demo.ejemplo1";

    /** A token identifying this APK build */
    public static long token = 8916140588478262987L;
}
