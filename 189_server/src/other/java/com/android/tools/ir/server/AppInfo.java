package com.android.tools.ir.server;

/** Provides information about the application being run. */
public class AppInfo {
    /** Token identifying this deploy. */
    public static long token = -1826109442897728096L;
    /** The application package. */
    public static String applicationId = "com.example.app";
}
