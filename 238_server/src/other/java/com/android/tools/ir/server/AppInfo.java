package com.android.tools.ir.server;

/**
 * Stores application runtime information: the application id and the build token.
 */
public class AppInfo {
    /**
     * Non-final, so other classes read this at runtime instead of inlining it.
     */
    @SuppressWarnings("unused")
    public static long token = -4849237894049111781L;

    @SuppressWarnings("unused")
    public static String applicationId = "test.com.demoapp";
}
