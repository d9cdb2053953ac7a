package com.android.tools.ir.server;

/**
 * Holds per-app values in non-final static fields, so other code can reassign them.
 */
public class AppInfo {

    /** The applicationId of the app. */
    public static String applicationId = "com.example.demo.ejemploa";

    /** Security token. */
    public static long token = 0L;
}
