package com.android.tools.fd.runtime;

/**
 * Context information about the current running app.
 */
public class AppInfo {
    /**
     * The application id of the real application.
     */
    public static String applicationId = "com.example.jdoe.exampleapp";

    /**
     * The original {@link android.app.Application} derived class name.
     * <p>
     * {@code null} means use {@code android.app.Application}.
     */
    public static String applicationClass = null;

    /**
     * Token value for this app.
     */
    public static long token = -5137580779855792537L;

    /**
     * Whether we're using apk splits
     */
    public static boolean usingApkSplits = true;

}
