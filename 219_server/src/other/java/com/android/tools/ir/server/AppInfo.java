package com.android.tools.ir.server;

/**
 * Both fields are static and non-final, so any code can reassign them.
 */
public class AppInfo {
    /** The token which uniquely identifies the current app. */
    public static long token = 4401432797145943505L;

    /** The application package of the current app */
    public static String applicationId = "com.example.petcare";
}
