package com.android.tools.fd.runtime;

/**
 * Information about the currently running app, such as its application class
 * and application id.
 */
public class AppInfo {
    /** The applicationId of the application being run. */
    public static String applicationId = "br.com.sampledev.na";
    /**
     * The application class of the application being run.
     */
    public static String applicationClass = "br.com.sampledev.na.application.NAApplication";
    /**
     * Token identifying the current build of the app.
     */
    public static long token = 8587735277840456351L;

    /**
     * Indicates whether the application is using APK splits.
     */
    public static boolean usingApkSplits = false;
}
