/*
 * Holds a numeric token and an application ID as public, mutable static fields.
 */
package com.android.tools.ir.server;

public class AppInfo {
    /**
     * Non-final, so any code may reassign it at runtime.
     */
    public static long token = 1741061844951501812L;
    public static String applicationId = "com.example.rs232app";
}
