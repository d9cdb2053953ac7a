package com.android.tools.ir.server;

/**
 * Fields are non-final, so other classes read the stored value, never an inlined constant.
 */
public class AppInfo {
    /**
     * Application package specified by the project.
     */
    public static String applicationId = "com.example.admin.sample_app";

    /**
     * Application id token assigned by the build system.
     */
    public static long token = 3551474087750912279L;
}
