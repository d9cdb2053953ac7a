package com.android.tools.fd.runtime;

/**
 * Application related info
 */
public class AppInfo {
    /** Application package - equivalent to {@code getPackageName()} but
     * available earlier (such as in a ContentProvider's constructor) */
    public static String applicationId =  "com.example.abtoplamaservis";

    /** Application class to instantiate, if any */
    public static String applicationClass =  null;

    /** Security token used by the IDE, when connecting to the server. */
    public static long token = -6270390982820323113L;

    /** Whether we are using APK splits */
    public static boolean usingApkSplits =  false;
}
