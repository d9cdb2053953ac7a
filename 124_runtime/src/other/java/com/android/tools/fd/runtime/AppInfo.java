package com.android.tools.fd.runtime;

/**
 * Fields are not final, so other classes read them at runtime instead of inlining compile-time
 * constants.
 */
@SuppressWarnings("UnusedDeclaration")
public class AppInfo {
    /** The application id of the application. */
    public static String applicationId = "com.example.abkayit";

    /** The name of the custom app class, if any (or null if no
     * custom app is specified)    */
    public static String applicationClass = null;

    /** The build token. */
    public static long token = 4874240467524121625L;

    /**
     * Whether we are using apk splits.
     */
    public static boolean usingApkSplits = false;
}
