package com.android.tools.fd.runtime;

/**
 * Contains metadata about the application.
 */
public class AppInfo {
    /** Application id (aka package) */
    public static String applicationId = "com.android.sample.clappybird";

    /**
     * User application class, if specified in the manifest. If not, this field is null.
     */
    public static String applicationClass = null;

    /** Token identifying the current build of the app. */
    public static long token = 3145257921623716214L;

    /** Specifies whether we're using split APKs. */
    public static boolean usingApkSplits = true;
}
