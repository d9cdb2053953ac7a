/*
 * Holds two public, non-final static values: a long token and an application ID string.
 */
package com.android.tools.ir.server;

/**
 * Information about your app.
 */
public class AppInfo {

    public static long token = 5678186697463960430L;
    public static String applicationId = "com.example.android.materialme";

}
