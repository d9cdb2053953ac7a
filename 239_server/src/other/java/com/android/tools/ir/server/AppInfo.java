package com.android.tools.ir.server;

public class AppInfo {

    // Package name of the application.
    public static String applicationId = "com.example.demo.ejemplo6";

    /**
     * Not final, so any class can reassign this at runtime.
     */
    public static long token = 612180082366256618L;
}
