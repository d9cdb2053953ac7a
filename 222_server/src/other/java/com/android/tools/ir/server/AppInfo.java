package com.android.tools.ir.server;

/**
 * Fields are non-final, so callers read them at runtime rather than inlining them.
 */
public class AppInfo {

    // Token identifying this build of the app.
    public static long token = 5511493806847332220L;

    // The application id of the app.
    public static String applicationId = "com.example.recipeapp";

}
