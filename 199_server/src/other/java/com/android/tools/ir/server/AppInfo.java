/*
 * Holds a public static long token and application id, both non-final and reassignable.
 */
package com.android.tools.ir.server;

public class AppInfo {

    @SuppressWarnings("CanBeFinal")
    public static long token = 90152241743303356L;

    @SuppressWarnings("CanBeFinal")
    public static String applicationId = "com.example.demo.app_0521_03";

}
