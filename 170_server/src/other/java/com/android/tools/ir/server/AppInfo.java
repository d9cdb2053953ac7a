/*
 * Holds an application id string and a numeric token as public, mutable static fields.
 */
package com.android.tools.ir.server;

@SuppressWarnings("unused")
public class AppInfo {
    public static String applicationId = "com.example.admin.s20172285_1008_04";
    public static long token = -8510424481601517568L;
}
