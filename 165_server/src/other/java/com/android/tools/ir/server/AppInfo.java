/*
 * Holds a numeric token and an application id as public, mutable static fields.
 */
package com.android.tools.ir.server;

public class AppInfo {
    /**
     * Not final, so any code can reassign it at runtime.
     */
    public static long token = 0L;
    public static String applicationId = "com.example.sampleapp";
}
