/*
 * Holds a token and application id as public static fields, set when the class loads.
 */
package com.android.tools.ir.server;

public class AppInfo {

    public static long token = 0L;

    public static String applicationId = "";

    static {
        // The static block runs after the field initializers, so these values replace the
        // defaults.
        token = 3536960865726915649L;
        applicationId = "com.example.sample_user.imoocapplication";
    }

}
