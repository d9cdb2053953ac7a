package com.android.tools.ir.server;

/**
 * Simple holder class for the application id and token constants
 */
public class AppInfo {
    /** Identifier of the app */
    public static String applicationId = "com.example.android.materialme";
    /** Token value for this app */
    public static long token = -5860073185369099945L;}
