package com.android.tools.fd.runtime;

/** Information about the app to which the runtime is attached */
@SuppressWarnings("unused")
public class AppInfo {
    /**
     * The application package (applicationId).
     */
    public static String applicationId = "example.com.materialdesignthemes";

    /**
     * The application class, if any.
     */
    public static String applicationClass = null;

    /**
     * Build token identifying this app.
     */
    public static long token = -6044011469129198108L;

    /**
     * Whether the app is using APK splits.
     */
    public static boolean usingApkSplits = false;
}
