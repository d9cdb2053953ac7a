package com.android.tools.ir.server;

/**
 * Information about the application we're being launched into, such as the
 * application package and unique identifier token
 */
public class AppInfo {
    /**
     * The application package
     */
    public static String applicationId = "com.example.devuser.ejemplob";

    /**
     * A token which identifies this run of the app
     */
    public static long token = 7232376311664857238L;
}
