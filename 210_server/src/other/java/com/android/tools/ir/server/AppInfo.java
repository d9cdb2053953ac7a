package com.android.tools.ir.server;

/**
 * Holds the application id and the token of the user application.
 */
public class AppInfo {

    /**
     * Not final, so any class can reassign these shared static values.
     */
    public static String applicationId = "com.betterride.brcount";
    public static long token = 0L; // placeholder

}
