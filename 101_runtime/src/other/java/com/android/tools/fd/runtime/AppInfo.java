package com.android.tools.fd.runtime;

/**
 * Per-apk constants used by instant run. This class should not be shared with other apks.
 */
public class AppInfo {
    /**
     * The application id (primary package name) of the user application.
     */
    public static String applicationId = "com.example.janedoe.app70";

    /**
     * The application class of the user application, or null if none is set.
     */
    public static String applicationClass = null;

    /**
     * Build token identifying this APK.
     */
    public static long token = -6113794078499672128L;

    /** When true, this APK is using the APK splits mechanism */
    public static boolean usingApkSplits = false;
}
