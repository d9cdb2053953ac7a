package com.android.tools.ir.server;

/**
 * Information about the application being debugged.
 */
public class AppInfo {
    /**
     * The application id
     */
    public static String applicationId = "com.teamtreehouse.stormy";

    /**
     * The token shared between the app and the server
     */
    public static long token = 0L;
}
