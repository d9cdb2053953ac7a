/*
 * Keeps public static, reassignable fields describing the app: its id, its class, a token and an
 * APK-splits flag.
 */
package com.android.tools.fd.runtime;

/**
 * Information about the application.
 */
@SuppressWarnings("ALL")
public class AppInfo {

    public static String applicationId = "com.edu.uoc.gestionsat";

    /**
     * Starts as null, so any reader must handle the unset case.
     */
    public static String applicationClass = null;

    public static long token = -790804477612078099L;

    public static boolean usingApkSplits = true;
}
