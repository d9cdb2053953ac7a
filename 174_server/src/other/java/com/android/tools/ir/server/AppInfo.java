/*
 * Holds an application ID and a numeric token as static fields, set when the class initializes.
 */
package com.android.tools.ir.server;

public class AppInfo {

    /**
     * The unique application ID.
     */
    public static String applicationId;

    /**
     * Public and non-final, so other code can overwrite it after initialization.
     */
    public static long token;

    static {
        applicationId = "com.example.firebase"; token = -5528183522114901106L; } ;

}
