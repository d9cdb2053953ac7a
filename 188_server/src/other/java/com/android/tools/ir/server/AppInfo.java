/*
 * Holds two public, mutable static fields: an application id string and a numeric token starting
 * at zero.
 */
package com.android.tools.ir.server;

public class AppInfo {
    public static String applicationId = "@APPLICATION_ID@";
    public static long token = 0L;
}
