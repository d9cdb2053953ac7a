package com.android.tools.fd.runtime;

/**
 * Context about the app being run
 */
public class AppInfo {
    /** The application id */
    public static String applicationId =
            "com.example.sampleuser.app51";

    /** The base application class */
    public static String applicationClass =
            null;

    /**
     * A token identifying the app
     */
    public static long token = 8007151664603897554L;

    /**
     * Is this app run as split APKs rather than one APK?
     */
    public static boolean usingApkSplits = true;
}
