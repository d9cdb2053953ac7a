package com.android.tools.fd.runtime;

/**
 * APK metadata provided to the app running in Instant Run mode.
 */
public class AppInfo {
    /**
     * True if the package is using APK Splits to separate instant run APKs from the base APK.
     */
    public static boolean usingApkSplits = true;

    /**
     * Package name of the app being instrumented.
     */
    public static String applicationId = "com.a7011creatnativemodule";

    /**
     * Token: a long integer which identifies the build.
     */
    public static long token = -4013239607891457181L;

    /**
     * Application class, if any, or null to use the default.
     */
    public static String applicationClass = null;
}
