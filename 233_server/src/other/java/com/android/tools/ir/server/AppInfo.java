package com.android.tools.ir.server;

// Application id and build token used by the Instant Run server.
public class AppInfo {
    /**
     * Not final, so other classes read this field at run time instead of an inlined constant.
     */
    public static long token = -5887513710214305988L;

    public static String applicationId = "com.example.alex.ejemplo7";

}
