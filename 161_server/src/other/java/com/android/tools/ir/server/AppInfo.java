package com.android.tools.ir.server;

/**
 * Application information used by the instant run server.
 */
@SuppressWarnings("UnusedDeclaration")
public class AppInfo {
    /**
     * Session token identifying the build this server belongs to.
     */
    public static long token = 2432046885022673044L;

    // Package name of the application
    public static String applicationId = "com.reactnativecommunity.viewpager.example";
}
