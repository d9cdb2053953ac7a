/*
 * Holds an application id string and a numeric token as mutable static fields.
 */
package com.android.tools.ir.server;

public class AppInfo {

    public static String applicationId = "com.gooods.www.androiddemogoodtel";
    public static long token = 0L;
}
